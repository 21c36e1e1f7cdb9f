/*
 * Stand-in for the absent native library "systemimage" and the absent FLIR One USB thermal
 * camera it drives. Neither exists here: these files simulate one attached camera (a synthetic
 * kelvin scene) and the image files it stores, for the SDK's Java to run against.
 * This header holds what the C files share.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#define GRID_W 240          /* thermal grid, portrait, kelvin */
#define GRID_H 320
#define NMEAS 7             /* spots 1..3, rects 1..2, circles 1..2 */
#define NPALETTES 9

enum { M_SPOT, M_RECT, M_CIRCLE };  /* DeviceConnection's NATIVE_SPOT, NATIVE_BOX, NATIVE_CIRCLE */

typedef struct { int type, id, enabled, x, y, w, h; } Meas;
typedef struct { double temp, hot, cold; int hx, hy, cx, cy; } MeasOut;
typedef struct { double rot, tx, ty, scale; } Align;

/* A thermal image: the live one of the camera, or the one loaded from a file. */
typedef struct {
    int gw, gh;             /* grid size */
    float *t;               /* gw x gh kelvin */
    int vw, vh;             /* visual (luma) size, 0 when there is none */
    uint8_t *y;
    char palette[64];       /* palette file name as the app sent it */
    int reversed, fusion, autospan, unstable;
    double lo, hi;          /* span when autospan is off */
    double emissivity, lat, lon;
    int64_t time;
    Meas meas[NMEAS];
} Img;

typedef struct {
    int ready;
    jclass conn_cls, image_cls, info_cls, align_cls, fos_cls, exif_cls, intent_cls, dev_cls;
    jmethodID c_ready, c_create_frame, c_frame_bitmap, c_create_bitmap, c_preview_array,
        c_get_meas, c_did_frame, c_tuning, c_captured, c_ffc, c_pano_progress, c_pano_status,
        c_pano_done, c_is_connected;
    jmethodID b_w, b_h, b_set_pixels, b_compress, img_create_bitmap;
    jobject jpeg;
    jmethodID info_init, align_init, fos_init, fos_close, exif_init, exif_set, exif_save;
    jmethodID intent_init, intent_put, ctx_send;
    jfieldID info_serial, info_version, info_esw, info_lepton, dev_ctx;
    jfieldID m_id, m_enabled, m_x, m_y, m_temp, a_w, a_h, a_maxx, a_maxy, a_hot, a_cold;
} Ids;

extern JavaVM *g_vm;
extern Ids J;
extern const char *const PALETTE_NAMES[NPALETTES];

void init_ids(JNIEnv *env);
JNIEnv *attach_thread(void);
void detach_thread(void);
int check_exc(JNIEnv *env);
double now_mono(void);

const uint32_t *pal_lut(const char *name);
void grid_minmax(const Img *im, double *mn, double *mx);
void img_span(const Img *im, double *lo, double *hi);
void render(const Img *im, const Align *al, const uint32_t *lut, uint32_t *out, int ow, int oh);
void span_bitmap(JNIEnv *env, jobject bmp, const Img *im, pthread_mutex_t *lock);
void align_visual(const Img *im, const Align *al, uint8_t *out, int ow, int oh);
int img_copy(Img *dst, const Img *src);
void img_free(Img *im);

void meas_table_init(Meas *m, int gw, int gh);
int meas_index(int type, int id);
void meas_compute(const Img *im, const Meas *m, MeasOut *o);
void meas_read(JNIEnv *env, jobject obj, Meas *m);
void meas_write(JNIEnv *env, jobject obj, const Meas *m, const MeasOut *o, int gw, int gh, int geometry);
void meas_load(JNIEnv *env, jobject obj, int type, Img *im, pthread_mutex_t *lock);
void meas_refresh(JNIEnv *env, jobject obj, int type, Img *im, pthread_mutex_t *lock);

void bitmap_set(JNIEnv *env, jobject bmp, const uint32_t *px, int w, int h);
int bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h);
jobject new_bitmap(JNIEnv *env, int w, int h);

int ir_write(JNIEnv *env, const char *path, const Img *im, jobject bmp, int radiometric);

#endif
