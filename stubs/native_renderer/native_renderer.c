/*
 * Renderer stand-in (see README): the JNI natives of the engine's ES2 renderer
 * (renderer/nativees2/Es2*, android/renderer/Es2*, vecmath/Matrix3f).
 * It draws nothing and makes no GL call. What the Java side uses for logic it
 * computes for real from its inputs: object handles, the 3x3 inverse, frustum
 * and pick-region masks, ray hit tests with u/v, and projection to the screen.
 *
 * Conventions (those of PickManager and Camera.frustumChanged):
 * - matrices are float[16], column-major; a shape holds its world matrix, a
 *   camera its view matrix (the inverse of its world matrix);
 * - camera space looks down -z; f = (max(w,h)/2)/tan(fov/2) = -ppz, so
 *   screen x = w/2 + f*x/-z, screen y = h/2 - f*y/-z (top-left origin) and a
 *   point at z = ppz maps one unit to one pixel;
 * - pick regions: rows x columns of the target, row 0 at the top; region
 *   r*columns+c is bit 1+r*columns+c, bit 0 means inside the frustum;
 * - hit-test rays come in camera space; uvt = {s, t, distance along the ray},
 *   xyz = the hit point in the shape's local space.
 * Handles are 1-based indices into a table of small structs, never reused, so
 * a stale or foreign handle finds nothing instead of freed memory.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

enum { K_FREE, K_MANAGER, K_TARGET, K_CAMERA, K_SHAPE, K_STATE, K_LIGHT, K_GEOM, K_IMAGE, K_MEM };

typedef struct {
    int kind;
    float m[16];              /* shape: world matrix; camera: view matrix */
    float znear, zfar, fov;   /* camera, fov in radians */
    int rows, cols;           /* camera: pick-region grid */
    jlong target, geom;       /* camera -> render target, shape -> geometry */
    int w, h;                 /* render target size; zero-copy memory size */
    float *v; int nv;         /* geometry: x,y,z,s,t per vertex */
    int *tri; int ntri;       /* geometry: 3 vertex indices per triangle */
    float lo[3], hi[3];       /* geometry: local bounds */
} Obj;

static Obj **table;
static int count, capacity;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jlong make(int kind)
{
    Obj *o = calloc(1, sizeof(Obj));
    jlong h;
    o->kind = kind;
    o->m[0] = o->m[5] = o->m[10] = o->m[15] = 1;
    pthread_mutex_lock(&lock);
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 256;
        table = realloc(table, capacity * sizeof(Obj *));
    }
    table[count++] = o;
    h = count;
    pthread_mutex_unlock(&lock);
    return h;
}

static Obj *get(jlong h, int kind)
{
    Obj *o = NULL;
    pthread_mutex_lock(&lock);
    if (h > 0 && h <= count && table[h - 1] && table[h - 1]->kind == kind)
        o = table[h - 1];
    pthread_mutex_unlock(&lock);
    return o;
}

static void release(jlong h, int kind)
{
    Obj *o = get(h, kind);
    if (!o)
        return;
    pthread_mutex_lock(&lock);
    table[h - 1] = NULL;
    pthread_mutex_unlock(&lock);
    free(o->v);
    free(o->tri);
    free(o);
}

/* Reads n floats of a Java array; 0 if it is null or shorter. */
static int readf(JNIEnv *e, jfloatArray a, int n, float *out)
{
    if (!a || (*e)->GetArrayLength(e, a) < n)
        return 0;
    (*e)->GetFloatArrayRegion(e, a, 0, n, out);
    return 1;
}

static void writef(JNIEnv *e, jfloatArray a, int n, const float *in)
{
    if (a && (*e)->GetArrayLength(e, a) >= n)
        (*e)->SetFloatArrayRegion(e, a, 0, n, in);
}

/* ---- matrices (column-major: element (r,c) at r+4c) ---- */

static void mul44(float *out, const float *a, const float *b)
{
    int r, c;
    for (c = 0; c < 4; c++)
        for (r = 0; r < 4; r++)
            out[r + 4 * c] = a[r] * b[4 * c] + a[r + 4] * b[4 * c + 1]
                + a[r + 8] * b[4 * c + 2] + a[r + 12] * b[4 * c + 3];
}

static void xform(const float *m, const float *p, float *out)
{
    int r;
    for (r = 0; r < 3; r++)
        out[r] = m[r] * p[0] + m[r + 4] * p[1] + m[r + 8] * p[2] + m[r + 12];
}

/* ---- camera ---- */

typedef struct { Obj *cam; float w, h, f; } View;

/* The camera with its target size; 0 if either is missing or the size is not set yet. */
static int view(jlong camPtr, View *vw)
{
    Obj *t;
    vw->cam = get(camPtr, K_CAMERA);
    t = vw->cam ? get(vw->cam->target, K_TARGET) : NULL;
    if (!t || t->w <= 0 || t->h <= 0)
        return 0;
    vw->w = t->w;
    vw->h = t->h;
    vw->f = (t->w > t->h ? t->w : t->h) / 2.0f / tanf(vw->cam->fov / 2);
    return 1;
}

/* Camera-space point to {screen x, screen y, depth}; 0 behind the camera. */
static int toscreen(const View *vw, const float *pc, float *out)
{
    if (pc[2] >= 0)
        return 0;
    out[0] = vw->w / 2 + vw->f * pc[0] / -pc[2];
    out[1] = vw->h / 2 - vw->f * pc[1] / -pc[2];
    out[2] = pc[2];
    return 1;
}

static jint regionbit(const Obj *cam, int row, int col)
{
    int i = row * cam->cols + col;
    return (jint)(1u << (i < 31 ? i + 1 : 31));
}

static int clampi(int i, int lo, int hi)
{
    return i < lo ? lo : i > hi ? hi : i;
}

/* ---- geometry ---- */

static void settris(Obj *g, int mode, const int *ix, int n)
{
    int i, k, step = mode == 0 ? 3 : 1, ntri = mode == 0 ? n / 3 : n - 2;
    if ((mode != 0 && mode != 1) || ntri <= 0)
        return;
    g->tri = realloc(g->tri, (g->ntri + ntri) * 3 * sizeof(int));
    for (i = 0; i < ntri; i++) {
        int *t = g->tri + 3 * g->ntri;
        for (k = 0; k < 3; k++)
            t[k] = ix ? ix[i * step + k] : i * step + k;
        if (t[0] >= 0 && t[0] < g->nv && t[1] >= 0 && t[1] < g->nv && t[2] >= 0 && t[2] < g->nv)
            g->ntri++;
    }
}

/* Copies positions and texture coordinates (stride floats a vertex, s,t at st) and the bounds. */
static void setverts(Obj *g, const float *src, int stride, int st, int nv)
{
    int i, k;
    g->v = realloc(g->v, (nv > 0 ? nv : 1) * 5 * sizeof(float));
    g->nv = nv;
    g->ntri = 0;
    for (i = 0; i < nv; i++) {
        const float *s = src + i * stride;
        float *d = g->v + 5 * i;
        for (k = 0; k < 3; k++) {
            d[k] = s[k];
            if (i == 0 || s[k] < g->lo[k]) g->lo[k] = s[k];
            if (i == 0 || s[k] > g->hi[k]) g->hi[k] = s[k];
        }
        d[3] = s[st];
        d[4] = s[st + 1];
    }
}

static void setinterleaved(JNIEnv *e, jlong ptr, jint mode, jobject buf, jobjectArray indices)
{
    Obj *g = get(ptr, K_GEOM);
    const float *src = buf ? (*e)->GetDirectBufferAddress(e, buf) : NULL;
    int i, n;
    if (!g)
        return;
    setverts(g, src, 12, 10, src ? (int)((*e)->GetDirectBufferCapacity(e, buf) / 12) : 0);
    if (!indices) {
        settris(g, mode, NULL, g->nv);
        return;
    }
    n = (*e)->GetArrayLength(e, indices);
    for (i = 0; i < n; i++) {
        jintArray row = (*e)->GetObjectArrayElement(e, indices, i);
        if (row) {
            jint *ix = (*e)->GetIntArrayElements(e, row, NULL);
            settris(g, mode, ix, (*e)->GetArrayLength(e, row));
            (*e)->ReleaseIntArrayElements(e, row, ix, JNI_ABORT);
            (*e)->DeleteLocalRef(e, row);
        }
    }
}

/* The shape's geometry, its local-to-camera matrix and the camera; 0 if anything is missing. */
static Obj *shapeview(jlong shapePtr, jlong camPtr, float *m, View *vw, int needsize)
{
    Obj *s = get(shapePtr, K_SHAPE), *g = s ? get(s->geom, K_GEOM) : NULL;
    if (!g || g->nv == 0 || (!view(camPtr, vw) && (needsize || !vw->cam)))
        return NULL;
    mul44(m, vw->cam->m, s->m);
    return g;
}

/* ---- JNI ---- */

#define NES(ret, cls, name) JNIEXPORT ret JNICALL Java_com_motorola_ui3dv2_renderer_nativees2_##cls##_##name
#define AR(ret, cls, name) JNIEXPORT ret JNICALL Java_com_motorola_ui3dv2_android_renderer_##cls##_##name
#define VM(ret, name) JNIEXPORT ret JNICALL Java_com_motorola_ui3dv2_vecmath_Matrix3f_##name

/* Es2RenderManager */
NES(jlong, Es2RenderManager, initNative)(JNIEnv *e, jobject o, jint states, jint passes) { return make(K_MANAGER); }
NES(void, Es2RenderManager, initImpl)(JNIEnv *e, jobject o, jlong p) {}

/* Render targets: the FBO and the screen (Es2ActivityRenderTarget) keep their size. */
NES(void, Es2RenderTarget, setBackgroundColorImpl)(JNIEnv *e, jobject o, jlong p, jfloat r, jfloat g, jfloat b, jfloat a) {}
NES(jlong, Es2FboRenderTarget, initNative)(JNIEnv *e, jobject o) { return make(K_TARGET); }
NES(void, Es2FboRenderTarget, setTextureStateImpl)(JNIEnv *e, jobject o, jlong p, jlong tex) {}
NES(void, Es2FboRenderTarget, setLiveImpl)(JNIEnv *e, jobject o, jlong p, jboolean live) {}
NES(void, Es2FboRenderTarget, preDrawImpl)(JNIEnv *e, jobject o, jlong p) {}
NES(void, Es2FboRenderTarget, postDrawImpl)(JNIEnv *e, jobject o, jlong p) {}
NES(void, Es2FboRenderTarget, setSizeImpl)(JNIEnv *e, jobject o, jlong p, jint w, jint h)
{
    Obj *t = get(p, K_TARGET);
    if (t) { t->w = w; t->h = h; }
}
AR(jlong, Es2ActivityRenderTarget, initNative)(JNIEnv *e, jobject o) { return make(K_TARGET); }
AR(void, Es2ActivityRenderTarget, setLiveImpl)(JNIEnv *e, jobject o, jlong p, jboolean live) {}
AR(void, Es2ActivityRenderTarget, preDrawImpl)(JNIEnv *e, jobject o, jlong p) {}
AR(void, Es2ActivityRenderTarget, postDrawImpl)(JNIEnv *e, jobject o, jlong p) {}
AR(void, Es2ActivityRenderTarget, setSizeImpl)(JNIEnv *e, jobject o, jlong p, jint w, jint h)
{
    Java_com_motorola_ui3dv2_renderer_nativees2_Es2FboRenderTarget_setSizeImpl(e, o, p, w, h);
}

/* Es2Camera */
NES(jlong, Es2Camera, nativeInit)(JNIEnv *e, jobject o) { return make(K_CAMERA); }
NES(void, Es2Camera, destroyImpl)(JNIEnv *e, jobject o, jlong p) { release(p, K_CAMERA); }
NES(void, Es2Camera, setLive)(JNIEnv *e, jobject o, jlong p, jboolean live) {}
NES(void, Es2Camera, preDrawImpl)(JNIEnv *e, jobject o, jlong p) {}
NES(void, Es2Camera, postDrawImpl)(JNIEnv *e, jobject o, jlong p) {}
NES(void, Es2Camera, setWorldTransformImpl)(JNIEnv *e, jobject o, jlong p, jfloatArray m)
{
    Obj *c = get(p, K_CAMERA);
    if (c) readf(e, m, 16, c->m);
}
NES(void, Es2Camera, setRenderTargetImpl)(JNIEnv *e, jobject o, jlong p, jlong target)
{
    Obj *c = get(p, K_CAMERA);
    if (c) c->target = target;
}
NES(void, Es2Camera, setFrustumImpl)(JNIEnv *e, jobject o, jlong p, jfloat znear, jfloat zfar, jfloat fov)
{
    Obj *c = get(p, K_CAMERA);
    if (c) { c->znear = znear; c->zfar = zfar; c->fov = fov; }
}
NES(void, Es2Camera, setPickRegionSizeImpl)(JNIEnv *e, jobject o, jlong p, jint rows, jint cols)
{
    Obj *c = get(p, K_CAMERA);
    if (c) { c->rows = rows; c->cols = cols; }
}

/* (x, y) relative to the screen centre, y up, at camera-space depth z (PickManager passes ppz). */
NES(jint, Es2Camera, getRegionForPointImpl)(JNIEnv *e, jobject o, jlong p, jfloat x, jfloat y, jfloat z)
{
    View vw;
    float sx, sy;
    if (!view(p, &vw) || vw.cam->rows <= 0 || vw.cam->cols <= 0)
        return -1;
    sx = z < 0 ? vw.f * x / -z : x;
    sy = z < 0 ? vw.f * y / -z : y;
    return regionbit(vw.cam, clampi((int)floorf((vw.h / 2 - sy) * vw.cam->rows / vw.h), 0, vw.cam->rows - 1),
            clampi((int)floorf((vw.w / 2 + sx) * vw.cam->cols / vw.w), 0, vw.cam->cols - 1));
}

/* World point to {screen x, screen y, depth}. */
NES(void, Es2Camera, projectImpl)(JNIEnv *e, jobject o, jlong p, jfloatArray in, jfloatArray result)
{
    View vw;
    float pw[3], pc[3], out[3];
    if (view(p, &vw) && readf(e, in, 3, pw)) {
        xform(vw.cam->m, pw, pc);
        if (toscreen(&vw, pc, out))
            writef(e, result, 3, out);
    }
}

/* Es2Shape3D */
NES(jlong, Es2Shape3D, initNative)(JNIEnv *e, jobject o) { return make(K_SHAPE); }
NES(void, Es2Shape3D, destroyImpl)(JNIEnv *e, jobject o, jlong p) { release(p, K_SHAPE); }
NES(void, Es2Shape3D, drawImpl)(JNIEnv *e, jobject o, jlong p, jint pass, jlong cam) {}
NES(void, Es2Shape3D, setLiveImpl)(JNIEnv *e, jobject o, jlong p, jboolean live) {}
NES(void, Es2Shape3D, setStatesImpl)(JNIEnv *e, jobject o, jlong p, jlongArray states, jint n, jint pass) {}
NES(void, Es2Shape3D, setStateImpl)(JNIEnv *e, jobject o, jlong p, jlong state, jint index, jint pass) {}
NES(jlong, Es2Shape3D, getRegionMaskImpl)(JNIEnv *e, jobject o, jlong p) { return 0; }
NES(void, Es2Shape3D, setGeometryBuffersImpl)(JNIEnv *e, jobject o, jlong p, jlong geom)
{
    Obj *s = get(p, K_SHAPE);
    if (s) s->geom = geom;
}
NES(void, Es2Shape3D, setWorldTransformImpl)(JNIEnv *e, jobject o, jlong p, jfloatArray m)
{
    Obj *s = get(p, K_SHAPE);
    if (s) readf(e, m, 16, s->m);
}

/*
 * Bit 0: the corners of the geometry's bounds, in camera space, are not all outside one plane of
 * the frustum, and their projection meets the screen. Higher bits: the regions that projection
 * covers (all of them when a corner is nearer than the near plane).
 */
NES(jlong, Es2Shape3D, getFrustumStateImpl)(JNIEnv *e, jobject o, jlong p, jlong camPtr)
{
    View vw;
    float m[16], pc[8][3], x0 = 1e30f, y0 = 1e30f, x1 = -1e30f, y1 = -1e30f, ax, ay;
    int i, k, out[6] = { 1, 1, 1, 1, 1, 1 }, clipped = 0, r, c;
    jlong mask = 1;
    Obj *g = shapeview(p, camPtr, m, &vw, 1), *cam;
    if (!g)
        return 0;
    cam = vw.cam;
    ax = vw.w / 2 / vw.f;
    ay = vw.h / 2 / vw.f;
    for (i = 0; i < 8; i++) {
        float corner[3] = { (i & 1 ? g->hi : g->lo)[0], (i & 2 ? g->hi : g->lo)[1], (i & 4 ? g->hi : g->lo)[2] };
        float *q = pc[i];
        xform(m, corner, q);
        out[0] &= q[2] > -cam->znear;
        out[1] &= q[2] < -cam->zfar;
        out[2] &= q[0] > ax * -q[2];
        out[3] &= q[0] < -ax * -q[2];
        out[4] &= q[1] > ay * -q[2];
        out[5] &= q[1] < -ay * -q[2];
        clipped |= q[2] > -cam->znear || q[2] >= 0;
    }
    for (k = 0; k < 6; k++)
        if (out[k])
            return 0;
    if (clipped) {
        x0 = y0 = 0;
        x1 = vw.w;
        y1 = vw.h;
    } else {
        for (i = 0; i < 8; i++) {
            float s[3] = { 0, 0, 0 };
            toscreen(&vw, pc[i], s);
            x0 = fminf(x0, s[0]); x1 = fmaxf(x1, s[0]);
            y0 = fminf(y0, s[1]); y1 = fmaxf(y1, s[1]);
        }
        if (x1 < 0 || y1 < 0 || x0 > vw.w || y0 > vw.h)
            return 0;
    }
    if (cam->rows > 0 && cam->cols > 0)
        for (r = clampi((int)floorf(y0 * cam->rows / vw.h), 0, cam->rows - 1);
                r <= clampi((int)floorf(y1 * cam->rows / vw.h), 0, cam->rows - 1); r++)
            for (c = clampi((int)floorf(x0 * cam->cols / vw.w), 0, cam->cols - 1);
                    c <= clampi((int)floorf(x1 * cam->cols / vw.w), 0, cam->cols - 1); c++)
                mask |= (unsigned)regionbit(cam, r, c);
    return mask;
}

/* Coarse test: the camera-space ray against the bounding sphere of the geometry's bounds. */
NES(jboolean, Es2Shape3D, hitTestImpl)(JNIEnv *e, jobject o, jlong p, jlong camPtr, jfloatArray pos, jfloatArray dir)
{
    View vw;
    float m[16], org[3], d[3], lc[3], c[3], v[3], rad = 0, scale = 0, len, t, dist2;
    int k;
    Obj *g = shapeview(p, camPtr, m, &vw, 0);
    if (!g || !readf(e, pos, 3, org) || !readf(e, dir, 3, d))
        return JNI_FALSE;
    for (k = 0; k < 3; k++) {
        float col = sqrtf(m[4 * k] * m[4 * k] + m[4 * k + 1] * m[4 * k + 1] + m[4 * k + 2] * m[4 * k + 2]);
        scale = fmaxf(scale, col);
        lc[k] = (g->lo[k] + g->hi[k]) / 2;
        rad += (g->hi[k] - g->lo[k]) * (g->hi[k] - g->lo[k]) / 4;
    }
    rad = sqrtf(rad) * scale;
    xform(m, lc, c);
    len = sqrtf(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
    if (len == 0)
        return JNI_FALSE;
    for (k = 0; k < 3; k++) { d[k] /= len; v[k] = c[k] - org[k]; }
    t = v[0] * d[0] + v[1] * d[1] + v[2] * d[2];
    dist2 = v[0] * v[0] + v[1] * v[1] + v[2] * v[2] - t * t;
    return dist2 <= rad * rad * 1.0001f + 1e-6f && t >= -rad;
}

/* Exact test: the nearest triangle the ray crosses, both faces (Moller-Trumbore in camera space). */
NES(jboolean, Es2Shape3D, hitTestTriangleImpl)(JNIEnv *e, jobject o, jlong p, jlong camPtr,
        jfloatArray pos, jfloatArray dir, jfloatArray uvt, jfloatArray xyz)
{
    View vw;
    float m[16], org[3], d[3], *cv, best = INFINITY, res[3], hit[3];
    int i, k, found = 0;
    Obj *g = shapeview(p, camPtr, m, &vw, 0);
    if (!g || !readf(e, pos, 3, org) || !readf(e, dir, 3, d))
        return JNI_FALSE;
    cv = malloc(g->nv * 3 * sizeof(float));
    for (i = 0; i < g->nv; i++)
        xform(m, g->v + 5 * i, cv + 3 * i);
    for (i = 0; i < g->ntri; i++) {
        const int *t = g->tri + 3 * i;
        const float *a = cv + 3 * t[0], *b = cv + 3 * t[1], *c = cv + 3 * t[2];
        float e1[3], e2[3], pv[3], tv[3], qv[3], det, u, v, dist;
        for (k = 0; k < 3; k++) { e1[k] = b[k] - a[k]; e2[k] = c[k] - a[k]; tv[k] = org[k] - a[k]; }
        pv[0] = d[1] * e2[2] - d[2] * e2[1];
        pv[1] = d[2] * e2[0] - d[0] * e2[2];
        pv[2] = d[0] * e2[1] - d[1] * e2[0];
        det = e1[0] * pv[0] + e1[1] * pv[1] + e1[2] * pv[2];
        if (fabsf(det) < 1e-12f)
            continue;
        u = (tv[0] * pv[0] + tv[1] * pv[1] + tv[2] * pv[2]) / det;
        qv[0] = tv[1] * e1[2] - tv[2] * e1[1];
        qv[1] = tv[2] * e1[0] - tv[0] * e1[2];
        qv[2] = tv[0] * e1[1] - tv[1] * e1[0];
        v = (d[0] * qv[0] + d[1] * qv[1] + d[2] * qv[2]) / det;
        dist = (e2[0] * qv[0] + e2[1] * qv[1] + e2[2] * qv[2]) / det;
        if (u < -1e-5f || v < -1e-5f || u + v > 1 + 1e-5f || dist <= 0 || dist >= best)
            continue;
        best = dist;
        found = 1;
        for (k = 0; k < 5; k++) {
            float val = (1 - u - v) * g->v[5 * t[0] + k] + u * g->v[5 * t[1] + k] + v * g->v[5 * t[2] + k];
            if (k < 3) hit[k] = val; else res[k - 3] = val;
        }
        res[2] = dist;
    }
    free(cv);
    if (found) {
        writef(e, uvt, 3, res);
        writef(e, xyz, 3, hit);
    }
    return found ? JNI_TRUE : JNI_FALSE;
}

/* Local point to {screen x, screen y, depth}; false behind the camera. */
NES(jboolean, Es2Shape3D, projectImpl)(JNIEnv *e, jobject o, jlong p, jlong camPtr, jfloatArray in, jfloatArray result)
{
    View vw;
    Obj *s = get(p, K_SHAPE);
    float m[16], pl[3], pc[3], out[3];
    if (!s || !view(camPtr, &vw) || !readf(e, in, 3, pl))
        return JNI_FALSE;
    mul44(m, vw.cam->m, s->m);
    xform(m, pl, pc);
    if (!toscreen(&vw, pc, out))
        return JNI_FALSE;
    writef(e, result, 3, out);
    return JNI_TRUE;
}

/* Geometry */
NES(void, Es2GeometryBuffers, setLiveImpl)(JNIEnv *e, jobject o, jlong p, jboolean live) {}
NES(void, Es2GeometryBuffers, destroyImpl)(JNIEnv *e, jobject o, jlong p) { release(p, K_GEOM); }
NES(jlong, Es2InterleavedGeometryBuffers, initNative)(JNIEnv *e, jobject o) { return make(K_GEOM); }
NES(void, Es2InterleavedGeometryBuffers, setInterleavedBufferImpl)(JNIEnv *e, jobject o, jlong p, jint mode, jobject buf)
{
    setinterleaved(e, p, mode, buf, NULL);
}
NES(void, Es2InterleavedGeometryBuffers, setInterleavedIndexedBufferImpl)(JNIEnv *e, jobject o, jlong p, jint mode,
        jobject buf, jobjectArray indices)
{
    setinterleaved(e, p, mode, buf, indices);
}

/* A width x height triangle strip centred at the origin, z = 0: BL, BR, TL, TR; (s1,t1) at the top left. */
NES(void, Es2InterleavedGeometryBuffers, createQuadImpl)(JNIEnv *e, jobject o, jlong p, jfloat w, jfloat h,
        jfloat s1, jfloat t1, jfloat s2, jfloat t2, jint bl, jint br, jint tr, jint tl)
{
    Obj *g = get(p, K_GEOM);
    float v[20] = { -w / 2, -h / 2, 0, s1, t2,   w / 2, -h / 2, 0, s2, t2,
                    -w / 2,  h / 2, 0, s1, t1,   w / 2,  h / 2, 0, s2, t1 };
    if (!g)
        return;
    setverts(g, v, 5, 3, 4);
    settris(g, 1, NULL, 4);
}

/*
 * Nine-patch: a 4x4 grid of vertices, row-major from the top left, outer size width x height
 * centred at the origin, z = 0; the margins in pixels become texW/texH fractions of the texture.
 */
NES(jlong, Es2NinePatchGeometryBuffers, initNative)(JNIEnv *e, jobject o) { return make(K_GEOM); }
NES(void, Es2NinePatchGeometryBuffers, setNinePatchImpl)(JNIEnv *e, jobject o, jlong p, jfloat mx, jfloat my,
        jfloat texW, jfloat texH, jfloat w, jfloat h, jfloat s, jfloat t, jfloat u, jfloat v)
{
    Obj *g = get(p, K_GEOM);
    float xs[4] = { -w / 2, -w / 2 + mx, w / 2 - mx, w / 2 }, ss[4] = { s, s + mx / texW, u - mx / texW, u };
    float ys[4] = { h / 2, h / 2 - my, -h / 2 + my, -h / 2 }, ts[4] = { t, t + my / texH, v - my / texH, v };
    float vert[16 * 5];
    int ix[9 * 6], r, c, n = 0;
    if (!g)
        return;
    for (r = 0; r < 4; r++)
        for (c = 0; c < 4; c++) {
            float *q = vert + 5 * (4 * r + c);
            q[0] = xs[c]; q[1] = ys[r]; q[2] = 0; q[3] = ss[c]; q[4] = ts[r];
            if (r < 3 && c < 3) {
                int a = 4 * r + c, cell[6] = { a, a + 1, a + 4, a + 1, a + 5, a + 4 };
                memcpy(ix + n, cell, sizeof(cell));
                n += 6;
            }
        }
    setverts(g, vert, 5, 3, 16);
    settris(g, 0, ix, n);
}
NES(void, Es2NinePatchGeometryBuffers, setVertexColorsImpl)(JNIEnv *e, jobject o, jlong p, jintArray rgba) {}

/* States and lights: nothing to keep for logic. */
NES(void, Es2State, destroyImpl)(JNIEnv *e, jobject o, jlong p) { release(p, K_STATE); }
NES(void, Es2State, setLiveImpl)(JNIEnv *e, jobject o, jlong p, jboolean live) {}
NES(jlong, Es2BlendState, initNative)(JNIEnv *e, jobject o) { return make(K_STATE); }
NES(void, Es2BlendState, setBlendFuncImpl)(JNIEnv *e, jobject o, jlong p, jint src, jint dst) {}
NES(jlong, Es2MaterialState, initNative)(JNIEnv *e, jobject o) { return make(K_STATE); }
NES(void, Es2MaterialState, setSurfaceColorImpl)(JNIEnv *e, jobject o, jlong p, jfloat r, jfloat g, jfloat b, jfloat a) {}
NES(jlong, Es2RenderState, initNative)(JNIEnv *e, jobject o) { return make(K_STATE); }
NES(void, Es2RenderState, setDepthTestImpl)(JNIEnv *e, jobject o, jlong p, jboolean on, jint func) {}
NES(void, Es2RenderState, setCullFaceImpl)(JNIEnv *e, jobject o, jlong p, jboolean on, jint mode) {}
NES(void, Es2RenderState, setColorMaskImpl)(JNIEnv *e, jobject o, jlong p, jboolean r, jboolean g, jboolean b, jboolean a) {}
NES(jlong, Es2ShaderState, initNative)(JNIEnv *e, jobject o, jstring path) { return make(K_STATE); }
NES(void, Es2ShaderState, setShaderProgramImpl)(JNIEnv *e, jobject o, jlong p, jint id) {}
NES(jlong, Es2LightState, initNative)(JNIEnv *e, jobject o) { return make(K_STATE); }
NES(void, Es2LightState, addOrRemoveLight)(JNIEnv *e, jobject o, jlong p, jlong light, jboolean add) {}
NES(jlong, Es2Texture2DState, initNative)(JNIEnv *e, jobject o) { return make(K_STATE); }
NES(void, Es2Texture2DState, setTextureImpl)(JNIEnv *e, jobject o, jlong p, jlong image) {}
NES(void, Es2Texture2DState, setMagFilterImpl)(JNIEnv *e, jobject o, jlong p, jint f) {}
NES(void, Es2Texture2DState, setMinFilterImpl)(JNIEnv *e, jobject o, jlong p, jint f) {}
NES(void, Es2Texture2DState, setWrapImpl)(JNIEnv *e, jobject o, jlong p, jint s, jint t) {}
NES(void, Es2Texture2DState, setUvTransformImpl)(JNIEnv *e, jobject o, jlong p, jfloatArray m) {}
NES(void, Es2Texture2DState, setTileFactorImpl)(JNIEnv *e, jobject o, jlong p, jfloat x, jfloat y) {}
NES(void, Es2Texture2DState, shadowOffsetImpl)(JNIEnv *e, jobject o, jlong p, jfloat x, jfloat y) {}
NES(void, Es2Texture2DState, sheenOffsetImpl)(JNIEnv *e, jobject o, jlong p, jfloat x, jfloat y) {}
NES(jlong, Es2Light, initNative)(JNIEnv *e, jobject o) { return make(K_LIGHT); }
NES(void, Es2Light, destroyImpl)(JNIEnv *e, jobject o, jlong p) { release(p, K_LIGHT); }
NES(void, Es2Light, setDirectionImpl)(JNIEnv *e, jobject o, jlong p, jfloat x, jfloat y, jfloat z) {}
NES(void, Es2Light, setColorImpl)(JNIEnv *e, jobject o, jlong p, jfloat r, jfloat g, jfloat b) {}
NES(void, Es2Light, setAmbientColorImpl)(JNIEnv *e, jobject o, jlong p, jfloat r, jfloat g, jfloat b) {}
NES(void, Es2Light, setSpecCoefImpl)(JNIEnv *e, jobject o, jlong p, jfloat c) {}
NES(void, Es2Light, setWorldTransformImpl)(JNIEnv *e, jobject o, jlong p, jfloatArray m) {}

/* Texture images: the zero-copy memory keeps its size and lends out Bitmaps of the locked rectangle. */
AR(jlong, Es2BitmapTextureImage, initNative)(JNIEnv *e, jobject o) { return make(K_IMAGE); }
AR(void, Es2BitmapTextureImage, bindImageImpl)(JNIEnv *e, jobject o, jlong p, jobject bitmap, jint ifmt, jint fmt) {}
AR(void, Es2BitmapTextureImage, setLiveImpl)(JNIEnv *e, jobject o, jlong p, jboolean live) {}
AR(jlong, Es2BitmapZeroCopyTextureImage, initNative)(JNIEnv *e, jobject o, jint w, jint h, jboolean doubleBuffer)
{
    jlong p = make(K_MEM);
    Obj *m = get(p, K_MEM);
    m->w = w;
    m->h = h;
    return p;
}
AR(void, Es2BitmapZeroCopyTextureImage, deinitNative)(JNIEnv *e, jobject o, jlong p) { release(p, K_MEM); }
AR(jlong, Es2BitmapZeroCopyTextureImage, initNativeTextureImage)(JNIEnv *e, jobject o) { return make(K_IMAGE); }
AR(jobject, Es2BitmapZeroCopyTextureImage, lockBitmapImpl)(JNIEnv *e, jobject o, jlong p, jint l, jint t, jint r, jint b)
{
    Obj *m = get(p, K_MEM);
    jclass cc = (*e)->FindClass(e, "android/graphics/Bitmap$Config");
    jclass bc = cc ? (*e)->FindClass(e, "android/graphics/Bitmap") : NULL;
    jfieldID argb = bc ? (*e)->GetStaticFieldID(e, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;") : NULL;
    jmethodID create = argb ? (*e)->GetStaticMethodID(e, bc, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;") : NULL;
    jobject config;
    if (!create)
        return NULL;
    config = (*e)->GetStaticObjectField(e, cc, argb);
    if (r - l <= 0 && m) { l = 0; r = m->w; }
    if (b - t <= 0 && m) { t = 0; b = m->h; }
    return (*e)->CallStaticObjectMethod(e, bc, create, r - l, b - t, config);
}
AR(void, Es2BitmapZeroCopyTextureImage, unlockBitmapImpl)(JNIEnv *e, jobject o, jlong p, jobject bitmap) {}
AR(void, Es2BitmapZeroCopyTextureImage, bindImageImpl)(JNIEnv *e, jobject o, jlong p, jlong image) {}
AR(void, Es2BitmapZeroCopyTextureImage, addFence)(JNIEnv *e, jobject o, jlong p) {}
AR(void, Es2BitmapZeroCopyTextureImage, waitForFence)(JNIEnv *e, jobject o, jlong p) {}
AR(void, Es2BitmapZeroCopyTextureImage, setLiveImpl)(JNIEnv *e, jobject o, jlong p, jboolean live) {}

/* Matrix3f: column-major 3x3, element (r,c) at r+3c. A singular matrix leaves result as it was. */
VM(void, invertM3)(JNIEnv *e, jobject o, jfloatArray result, jfloatArray in)
{
    float a[9], inv[9], det;
    int r, c;
    if (!readf(e, in, 9, a))
        return;
    for (c = 0; c < 3; c++)
        for (r = 0; r < 3; r++) {
            /* inverse (r,c) = cofactor (c,r) / det */
            int r1 = (c + 1) % 3, r2 = (c + 2) % 3, c1 = (r + 1) % 3, c2 = (r + 2) % 3;
            inv[r + 3 * c] = a[r1 + 3 * c1] * a[r2 + 3 * c2] - a[r1 + 3 * c2] * a[r2 + 3 * c1];
        }
    det = a[0] * inv[0] + a[3] * inv[1] + a[6] * inv[2];
    if (det == 0)
        return;
    for (r = 0; r < 9; r++)
        inv[r] /= det;
    writef(e, result, 9, inv);
}
VM(void, multiplyM3V3)(JNIEnv *e, jobject o, jfloatArray result, jfloatArray matrix, jfloatArray vec)
{
    float m[9], v[3], out[3];
    int r;
    if (!readf(e, matrix, 9, m) || !readf(e, vec, 3, v))
        return;
    for (r = 0; r < 3; r++)
        out[r] = m[r] * v[0] + m[r + 3] * v[1] + m[r + 6] * v[2];
    writef(e, result, 3, out);
}
VM(void, multiplyM3M3)(JNIEnv *e, jobject o, jfloatArray result, jfloatArray lhs, jfloatArray rhs)
{
    float a[9], b[9], out[9];
    int r, c;
    if (!readf(e, lhs, 9, a) || !readf(e, rhs, 9, b))
        return;
    for (c = 0; c < 3; c++)
        for (r = 0; r < 3; r++)
            out[r + 3 * c] = a[r] * b[3 * c] + a[r + 3] * b[3 * c + 1] + a[r + 6] * b[3 * c + 2];
    writef(e, result, 9, out);
}
