/*
 * Adds the title and open flag shared by folders; LiveFolderInfo and the user folders built in
 * WorkspaceModel extend it.
 */
package com.motorola.blur.home;

/**
 * A folder on the workspace: a user folder or a live folder.
 */
public class FolderInfo extends ItemInfo {

	public CharSequence title;

	/** Whether the folder is open on the workspace. */
	public boolean opened;
}
