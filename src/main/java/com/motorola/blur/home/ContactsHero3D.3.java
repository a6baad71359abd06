package com.motorola.blur.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.util.Logger;
import com.motorola.blur.home.util.MemoryTracker;
import com.motorola.blur.home.widgets.contacts.ContactsHeroFavoritesDisplaySettingsActivity;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.ActivityRenderTarget;
import com.motorola.ui3dv2.animation.AnimationSet3D;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactsHero3D extends Monopolizer implements OverlayProvider {

    private static boolean DEBUG = HomeConfig.LOGD;

    private GestureDetector mGestureDetector;

    /**
     * Pairs a node with the group it should join, so attaching can be deferred to the caller.
     */
    private class AddRemoveObject {
        Group mParent;
        Node mChild;
        AddRemoveObject(Group parent, Node child) {
            mParent = parent; mChild = child;
        }
    }

    private WorkspaceView mWorkspaceView;
    private ActivityRenderTarget mRenderTarget;
    private World3D mWorld;

    private MemoryTracker mTracker = new MemoryTracker("ContactsHero3D");
    private Layout mExpandedLayout;

    private Shape3D.OnTouchListener mMostLikelyTouchListener;
    private boolean mMostLikelyShowPreference = false;
    private Shape3D mMostLikelyLabelShape;

    private Shape3D mFavoritesLabelShape;
    private Shape3D mFavoritesIconShape;
    private Shape3D mPipeIconShape;
    private Shape3D.OnTouchListener mFavoritesTouchListener;
    private Shape3D mSettingsIconShape;
    private Group mMostLikelyLabelGroup;
    private Group mFavoritesLabelGroup;
    private Shape3D.OnTouchListener mAddTouchListener;
    private Shape3D.OnTouchListener mBlankTouchListener;
    private int mIconSettingsFadeAnimationIndex = -1;
    private int mIconAddFavoriteFadeAnimationIndex = -1;
    private int mIconPipeFadeAnimationIndex = -1;
    private Shape3D.OnTouchListener mContactTouchListener;
    private ArrayList<Shape3D> mContactShapes = new ArrayList<Shape3D>();
    private AnimationSet3D mAnimationSet;
    private int mMostLikelyLabelFadeAnimationIndex = -1;
    private int mFavoritesLabelFadeAnimationIndex = -1;
    private AnimationSet3D.AnimationSet3DListener mAnimationEndListener;
    private AudioManager mAudioMgr;
    private DragInfo mDragInfo;
    private boolean mExpanded = false;
    private boolean mSuppressScroll = false;
    private SwipeDetector mSwipeDetector = new SwipeDetector();

    private synchronized void initialize() {

        if (DEBUG) {
            Logger.d("ContactsHero3D", "initialize");
        }

        updatePreferences();

        mGestureDetector = new GestureDetector (
                mWorkspaceView.getContext(),new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (DEBUG) {
                            Logger.d("ContactsHero3D", "onLongPress");
                        }
                        if (mExpanded) {
                            onContactLongPress(e);
                        }

                    }
                });

        mAnimationEndListener = new AnimationSet3D.AnimationSet3DListener() {
            public void onAnimationEnd(AnimationSet3D animation) {
                animationsEnded();
            }
        };

        mBlankTouchListener = new Shape3D.OnTouchListener() {
            @Override
            public void onTouch(Shape3D shape, MotionEvent3D ev) {
                // Gesture and swipe detectors see every event first. Only an event neither of them
                // consumes reaches the workspace, so a long press or swipe never also scrolls it.
                if (!mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent()) &&
                        !mSwipeDetector.onTouchEvent((MotionEvent) ev.getNativeEvent())) {
                    // While a contact is being dragged, touches on empty space are not forwarded
                    // to the workspace.
                    if (mDragInfo == null) {
                        if (allowContactActions() && !mExpanded) {
                            mWorkspaceView.onInterceptTouchEvent3D(ev);
                        }
                    }
                }
            }
        };

        mContactTouchListener = new Shape3D.OnTouchListener() {
            @Override
            public void onTouch(Shape3D shape, MotionEvent3D ev) {

                if (!mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent()) &&
                        !mSwipeDetector.onTouchEvent((MotionEvent) ev.getNativeEvent())) {
                    if (allowContactActions()) {
                        boolean handled = false;
                        // When collapsed, the workspace gets the first chance at the event. When
                        // expanded it never sees it, so the tap always reaches the contact.
                        if (!mExpanded) {
                            handled = mWorkspaceView.onInterceptTouchEvent3D(ev);
                        }
                        if (!handled) {
                            ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo) shape.getUserProperty("contactshero-info");
                            MotionEvent3D.ActionType action = ev.getAction();
                            switch (action) {
                                case ACTION_UP:
                                    // Releasing a drag also ends in ACTION_UP, so a tap only opens
                                    // the contact when no drag is active.
                                    if (mDragInfo == null) {
                                        touchContact(shape, contactInfo);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        };

        mAddTouchListener  = new Shape3D.OnTouchListener() {

            static final String ACTION_PICK_MULTIPLE_CONTACTS = "com.motorola.blur.contacts.ACTION_PICK_MULTIPLE_CONTACTS";
            static final String INTENTEXTRA_BOOLEAN_GET_IDS_ONLY = "INTENTEXTRA_BOOLEAN_GET_IDS_ONLY";
            static final String INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES = "INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES";

            @Override
            public void onTouch(Shape3D shape, MotionEvent3D ev) {

                // The drag check comes before the detectors, so during a drag neither detector is
                // fed events from this shape.
                if (mDragInfo == null) {
                    if (!mGestureDetector.onTouchEvent((MotionEvent) ev.getNativeEvent()) &&
                            !mSwipeDetector.onTouchEvent((MotionEvent) ev.getNativeEvent())) {
                        if (allowContactActions()) {
                            boolean handled = false;
                            if (!mExpanded) {
                                handled = mWorkspaceView.onInterceptTouchEvent3D(ev);
                            }
                            if (!handled) {
                                MotionEvent3D.ActionType action = ev.getAction();
                                switch (action) {
                                case ACTION_UP:
                                    startAddFavoritesSettings();
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            private void startAddFavoritesSettings() {

                ContactProvider contactProvider = ContactProvider.getInstance();
                // Nothing is launched until favorites are loaded and no update is running, so the
                // picker never receives a partial selection.
                if (contactProvider.favoritesLoaded() && !contactProvider.isUpdating()) {
                    ArrayList<Long> favoritesIdList = contactProvider.getDisplayFavoritesIdArray(mWorkspaceView.getContext());
                    // The intent extra takes a primitive long array, so the boxed ids are copied
                    // one by one. An empty list gives an empty array.
                    int numFavorites = favoritesIdList.size();
                    long[] favoritesArray = new long[numFavorites];
                    for (int i = 0; i < numFavorites; ++i) {
                        favoritesArray[i] = favoritesIdList.get(i).longValue();
                    }

                    if (mAudioMgr == null) {
                        mAudioMgr = (AudioManager) mWorkspaceView.getContext().getSystemService(Context.AUDIO_SERVICE);
                    }
                    mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    Intent intent = new Intent(ACTION_PICK_MULTIPLE_CONTACTS, ContactsContract.Contacts.CONTENT_URI);
                    intent.putExtra(INTENTEXTRA_BOOLEAN_GET_IDS_ONLY, true);
                    intent.putExtra(INTENTEXTRA_LONGARRAY_SELECTEDIDENTITIES, favoritesArray);
                    // Request code 12 tells the launcher's result handler this is the
                    // add-favorites picker.
                    mWorkspaceView.getLauncher().startActivityForResultSafely(intent, 12);
                }

            }

        };

    }

    /**
     * Only reached from the long-press callback while expanded. Hit-testing is limited to the
     * contact shapes, so long presses on labels or icons start nothing.
     */
    private void onContactLongPress(MotionEvent ev) {
        Shape3D hoverShape = mWorld.getPickManager().getTouchTarget(
                mRenderTarget, (int) ev.getX(), (int) ev.getY(), mContactShapes);
        if (hoverShape != null) {
            ContactProvider contactProvider = ContactProvider.getInstance();
            if (contactProvider.favoritesLoaded() && !contactProvider.isUpdating()) {
                if (DEBUG) {
                    Logger.d("ContactsHero3D", "onContactLongPress " + hoverShape);
                }
                ContactProvider.ContactInfo contactInfo = (ContactProvider.ContactInfo) hoverShape.getUserProperty("contactshero-info");
                // Shapes without contact info cannot be dragged. Haptic feedback is sent only when
                // a drag really starts, even if the user turned haptics off in the view.
                if (contactInfo != null) {
                    mWorkspaceView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                    mDragInfo = new DragInfo(hoverShape);
                    // The dragged shape jumps to the finger right away, not on the first move
                    // event.
                    mDragInfo.moveDragShapeToEvent(ev);
                }
            }
        }
    }

    private void addMostLikelyNodes(Context context, ArrayList<AddRemoveObject> addList) {
        String mostLikely;
        float xPosition;
        Vector3f position = new Vector3f();
        float ppz = mWorkspaceView.getCamera().getPixelPerfectZ(); // "pixel perfect" Z size
        // Labels are shrunk by 10 units of the pixel-perfect depth. With ppz 500 the scale is 490
        // / 500 = 0.98.
        float labelScale = (ppz - 10.0f) / ppz;
        float alpha;
        Shape3D shape;
        Bitmap bitmap;

        // Alpha starts at 1 when expanded and 0 when collapsed. Material and fade animation both
        // start at this value, so nothing flickers before the first fade.
        if (mExpanded) {
            alpha = 1.0f;
        } else {
            alpha = 0.0f;
        }

        if (mMostLikelyShowPreference) {
            // most likely label
            if (mExpandedLayout.isPortrait()) {
                xPosition = -237.0f;
            } else {
                xPosition = -400.0f;
            }
            mostLikely = context.getResources().getString(R.string.contactshero_mostlikely_label);
            ContactView.BitmapText labelText = new ContactView.BitmapText(36.0f);
            bitmap = labelText.drawText(mostLikely);

            // The constant marks the label's left edge. Half the bitmap width moves it to the
            // centre, and the result is scaled like the shape. Example: -237 plus a 200 px wide
            // label gives -137, times 0.98 gives -134.26.
            xPosition += (bitmap.getWidth() / 2);
            xPosition = xPosition * labelScale;
            position.set(xPosition, 0, 0);
            shape = newBitmapShape(bitmap, position);

            bitmap.recycle();
            mMostLikelyLabelShape = shape;
            shape.setLocalScale(labelScale);
            shape.setName("ContactsHero3D.mMostLikelyLabelShape");
            shape.setMaterial(new MaterialState(1, 1, 1, alpha));
            // The stored index lets later fades find this shape's animation. -1 means there is
            // none.
            mMostLikelyLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                    shape, 1, 1, 1, alpha);
            // With a null addList nodes are attached right away. Otherwise the caller gets
            // parent/child pairs to apply later. Nodes go under the most-likely group when it
            // exists, else under the favorites group.
            if (mMostLikelyLabelGroup != null) {
                if (addList == null) {
                    GraphUtils.addChild(mWorld, mMostLikelyLabelGroup, shape);
                } else {
                    addList.add(new AddRemoveObject(mMostLikelyLabelGroup, shape));
                }
            } else {
                if (addList == null) {
                    GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
                } else {
                    addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
                }
            }
            mTracker.add(bitmap);
        } else {
            // Reset so no stale animation index points at a label that was not built.
            mMostLikelyLabelFadeAnimationIndex = -1;
        }

        // settings icon node

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        Bitmap settingsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_ic_settings, options);

        // The settings icon's x depends on both the most-likely preference and the orientation.
        // These four values must match the label positions in addFavoritesNodes.
        if (mMostLikelyShowPreference) {
            if (mExpandedLayout.isPortrait()) {
                xPosition = 210.0f;
            } else {
                xPosition = 320.0f;
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                xPosition = 232.0f;
            } else {
                xPosition = 420.0f;
            }
        }

        xPosition = xPosition * labelScale;
        position.set(xPosition, 0, 0);

        shape = newBitmapShape(settingsIcon, position);
        mSettingsIconShape = shape;
        shape.setLocalScale(labelScale);
        shape.setName("ContactsHero3D.mSettingsIconShape");
        shape.setMaterial(new MaterialState(1, 1, 1, alpha));
        mIconSettingsFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                shape, 1, 1, 1, alpha);
        mTracker.add(settingsIcon);
        // Built once and reused on every rebuild of these nodes.
        if (mMostLikelyTouchListener == null) {
            mMostLikelyTouchListener = new Shape3D.OnTouchListener() {
                public void onTouch(Shape3D shape, MotionEvent3D ev) {
                    if (DEBUG) {
                        Logger.d("ContactsHero3D", "onTouch settings");
                    }
                    MotionEvent3D.ActionType action = ev.getAction();
                    switch (action) {
                        case ACTION_DOWN:
                            // A new touch on the icon clears any scroll suppression left from
                            // earlier.
                            mSuppressScroll = false;
                            break;
                        case ACTION_UP:
                            startMostLikelySettings();
                            break;
                    }
                }

                private void startMostLikelySettings() {
                    ContactProvider contactProvider = ContactProvider.getInstance();
                    if (contactProvider.favoritesLoaded() && !contactProvider.isUpdating()) {
                        Context context = mWorkspaceView.getContext();

                        if (mAudioMgr == null) {
                            mAudioMgr = (AudioManager) mWorkspaceView.getContext().getSystemService(Context.AUDIO_SERVICE);
                        }
                        mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);

                        Intent intent = new Intent(context, ContactsHeroFavoritesDisplaySettingsActivity.class);
                        // Lookup keys and display flags are parallel arrays, one index per
                        // favorite. A favorite is flagged when one of the contact shapes shown now
                        // carries its contact id.
                        ArrayList<ContactProvider.ContactInfo> favorites = contactProvider.getFavorites(context, -1);
                        HashSet<Long> displaying = getDisplayedContacts();
                        int count = favorites.size();
                        String[] lookupKeys = new String[count];
                        boolean[] isDisplayFavorite = new boolean[count];
                        for (int i = 0; i < count; i++) {
                            ContactProvider.ContactInfo info = favorites.get(i);
                            lookupKeys[i] = info.getLookupKey();
                            isDisplayFavorite[i] = displaying.contains(new Long(info.mContactId));
                        }
                        intent.putExtra("INTENTEXTRA_LOOKUP_KEYS", lookupKeys);
                        intent.putExtra("INTENTEXTRA_DISPLAY_FAVORITE", isDisplayFavorite);
                        // Request code 13 marks the favorites display settings screen.
                        mWorkspaceView.getLauncher().startActivityForResultSafely(intent, 13);
                    }
                }
            };
        }

        shape.setOnTouchListener(mMostLikelyTouchListener);
        // Icons take touches only while expanded. Collapsed, they are invisible and must not catch
        // taps.
        mSettingsIconShape.setTouchable(mExpanded);
        if (mMostLikelyLabelGroup != null) {
            if (addList == null) {
                GraphUtils.addChild(mWorld, mMostLikelyLabelGroup, shape);
            } else {
                addList.add(new AddRemoveObject(mMostLikelyLabelGroup, shape));
            }
        } else {
            if (addList == null) {
                GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
            } else {
                addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
            }
        }
    }

    /**
     * Shapes without contact info are skipped. The set holds each contact id once, even if it
     * appears on several shapes.
     */
    private HashSet<Long> getDisplayedContacts() {
        HashSet<Long> result = new HashSet<Long>();
            for (Shape3D d : mContactShapes) {
                ContactProvider.ContactInfo info = (ContactProvider.ContactInfo) d.getUserProperty("contactshero-info");
                if (info != null) {
                    result.add(info.mContactId);
                }
            }
        return result;
    }

    private void addFavoritesNodes(Context context,ArrayList<AddRemoveObject> addList) {
        Shape3D shape;
        float xPosition;
        float touchLeft, touchRight;
        String favorites = context.getResources().getString(R.string.contactshero_favorites_label);
        ContactView.BitmapText labelText = new ContactView.BitmapText(36.0f);
        Bitmap bitmap;
        Vector3f position = new Vector3f();
        float ppz = mWorkspaceView.getCamera().getPixelPerfectZ(); // "pixel perfect" Z size
        float labelScale = (ppz - 10.0f) / ppz;
        float alpha;

        // Label x positions depend on whether the most-likely label shares the row and on
        // orientation. In portrait both cases use the same value.
        if (mMostLikelyShowPreference) {
            if (mExpandedLayout.isPortrait()) {
                xPosition = -237.0f;
            } else {
                xPosition = -255.0f;
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                xPosition = -237.0f;
            } else {
                xPosition = -415.0f;
            }
        }

        bitmap = labelText.drawText(favorites);
        xPosition += (bitmap.getWidth() / 2);
        xPosition = xPosition * labelScale;
        position.set(xPosition, 0, 0);
        shape = newBitmapShape(bitmap, position);
        bitmap.recycle();
        mFavoritesLabelShape = shape;
        shape.setLocalScale(labelScale);
        shape.setName("ContactsHero3D.mFavoritesLabelShape");
        // Left edge of the favorites touch area: the scaled label centre minus half the label
        // width.
        touchLeft = xPosition - (bitmap.getWidth() / 2);
        if ( mExpanded ) {
            alpha = 1.0f;
        } else {
            alpha = 0.0f;
        }
        shape.setMaterial(new MaterialState(1, 1, 1, alpha));
        mFavoritesLabelFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                shape, 1, 1, 1, alpha);
        if (addList == null) {
            GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
        } else {
            addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
        }

        mTracker.add(bitmap);

        // favorites icon node

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_ic_favorites, options);

        // Favorites icon x positions, scaled below like the label. They must stay in step with the
        // settings icon and pipe positions.
        if (mMostLikelyShowPreference) {
            if (mExpandedLayout.isPortrait()) {
                xPosition = 210.0f;
            } else {
                xPosition = 240.0f;
            }
        } else {
            if (mExpandedLayout.isPortrait()) {
                xPosition = 141.0f;
            } else {
                xPosition = 320.0f;
            }
        }

        xPosition = xPosition * labelScale;
        // The position vector is reused from the label, so only x changes and y and z stay 0.
        position.setX(xPosition);
        // When no pipe is drawn, the touch area ends at the favorites icon's left edge.
        touchRight = xPosition - (bitmap.getWidth() / 2);
        shape = newBitmapShape(bitmap, position);
        shape.setMaterial(new MaterialState(1, 1, 1, alpha));
        mIconAddFavoriteFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                shape, 1, 1, 1, alpha);
        mFavoritesIconShape = shape;
        shape.setLocalScale(labelScale);
        mFavoritesIconShape.setName("ContactsHero3D.mFavoritesIconShape");
        mTracker.add(bitmap);
        // Unlike the most-likely listener, this one is recreated on every call.
        mFavoritesTouchListener  = new Shape3D.OnTouchListener() {
            public void onTouch(Shape3D shape, MotionEvent3D ev) {
                if (DEBUG) {
                    Logger.d("ContactsHero3D", "onTouch favorites tab");
                }
                MotionEvent3D.ActionType action = ev.getAction();
                switch (action) {
                    case ACTION_DOWN:
                        mSuppressScroll = false;
                        break;
                    case ACTION_UP:
                        startFavoritesDisplaySettings();
                        break;
                }
            }

            private void startFavoritesDisplaySettings() {
                ContactProvider contactProvider = ContactProvider.getInstance();
                // Only the update flag is checked here, so the phone favorites view can open
                // before favorites have loaded.
                if (!contactProvider.isUpdating()) {
                    if (mAudioMgr == null) {
                        mAudioMgr = (AudioManager) mWorkspaceView.getContext().getSystemService(Context.AUDIO_SERVICE);
                    }
                    mAudioMgr.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setType("com.android.phone/favorites");
                    // Request code 14 marks the phone favorites view.
                    mWorkspaceView.getLauncher().startActivityForResultSafely(intent, 14);
                }
            }
        };
        shape.setOnTouchListener(mFavoritesTouchListener);
        mFavoritesIconShape.setTouchable(mExpanded);

        if (addList == null) {
            GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
        } else {
            addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
        }

        // In portrait with the most-likely label shown, no pipe is drawn, and the index is -1 so
        // no fade targets a missing shape.
        if ((mMostLikelyShowPreference && mExpandedLayout.isPortrait())) {
            // there's no separator in portrait mode when both icons are present
            mIconPipeFadeAnimationIndex = -1;
        } else {
            // pipe separator node

            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_ic_pipe, options);

            if (mExpandedLayout.isPortrait()) {
                xPosition = 188.0f;
            } else {
                if (mMostLikelyShowPreference) {
                    xPosition = 280.0f;
                } else {
                    xPosition = 373.0f;
                }
            }

            position.setX(xPosition);
            // When the pipe is drawn, the touch area's right edge moves back to the pipe's left
            // edge, replacing the icon-based value.
            touchRight = xPosition - (bitmap.getWidth() / 2);
            shape = newBitmapShape(bitmap, position);
            shape.setMaterial(new MaterialState(1, 1, 1, alpha));
            mIconPipeFadeAnimationIndex = AnimationSet3DHelper.addMaterialAnimationForShape(mAnimationSet,
                    shape, 1, 1, 1, alpha);
            mPipeIconShape = shape;
            shape.setLocalScale(labelScale);
            mPipeIconShape.setName("ContactsHero3D.mPipeIconShape");
            mTracker.add(bitmap);
            if (addList == null) {
                GraphUtils.addChild(mWorld, mFavoritesLabelGroup, shape);
            } else {
                addList.add(new AddRemoveObject(mFavoritesLabelGroup, shape));
            }
        }
        // Runs after every label and icon position is known, because the touch area spans from
        // touchLeft to touchRight.
        addFavoritesTouchShape(touchLeft, touchRight);
        addMoreLabel(context);
    }

}
