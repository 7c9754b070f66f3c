/*
 * Stand-in for libfilter, the GPU filter renderer behind com.le.filter.gles.Filter,
 * com.le.filter.gles.FilterBridge and com.le.utils.gles.EglObject.eglUtilInit.
 * The real library runs named GLSL filters chained into a render pipeline on the camera texture.
 * This one renders nothing: it keeps filter handles with their names, parameters and links, and
 * pipelines with their filters, and ondraw hands back the texture it was given (a pass-through).
 * Only the filter names the Java side uses can be made; any other name gives a null handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ITEMS 16

struct param {
    char name[32];
    int is_float;
    int ivalue;
    float fvalue;
};

struct filter {
    char name[32];
    struct param params[MAX_ITEMS];
    int nparams;
    struct filter *links[MAX_ITEMS]; /* filters this one feeds */
    int nlinks;
};

struct pipeline {
    struct filter *filters[MAX_ITEMS];
    int nfilters;
    int width, height; /* size of the last draw */
};

static const char *known[] = {
    "FormatFilter", "DefaultFilter", "SkinBeautificationFilter", "GLWipeFilter",
    "PeaceFilter", "RomanticFilter", "WarmFilter", NULL
};

static int egl_ready = 0;

JNIEXPORT void JNICALL Java_com_le_utils_gles_EglObject_eglUtilInit(JNIEnv *env, jclass cls) {
    egl_ready = 1; /* the real library sets up its EGL helpers here; there is nothing to set up */
}

JNIEXPORT jlong JNICALL Java_com_le_filter_gles_Filter_newfilter(JNIEnv *env, jobject obj, jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct filter *f = NULL;
    for (int i = 0; known[i] != NULL; i++) {
        if (strcmp(known[i], name) == 0) {
            f = calloc(1, sizeof(struct filter));
            strncpy(f->name, name, sizeof(f->name) - 1);
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return (jlong) (intptr_t) f;
}

JNIEXPORT void JNICALL Java_com_le_filter_gles_Filter_connect(JNIEnv *env, jobject obj, jlong from, jlong to) {
    struct filter *f = (struct filter *) (intptr_t) from;
    if (f != NULL && to != 0 && f->nlinks < MAX_ITEMS) {
        f->links[f->nlinks++] = (struct filter *) (intptr_t) to;
    }
}

static struct param *find_param(struct filter *f, JNIEnv *env, jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct param *p = NULL;
    for (int i = 0; i < f->nparams; i++) {
        if (strcmp(f->params[i].name, name) == 0) {
            p = &f->params[i];
        }
    }
    if (p == NULL && f->nparams < MAX_ITEMS) {
        p = &f->params[f->nparams++];
        strncpy(p->name, name, sizeof(p->name) - 1);
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return p;
}

JNIEXPORT void JNICALL Java_com_le_filter_gles_Filter_setparameterint(JNIEnv *env, jobject obj, jlong ptr, jstring name, jint value) {
    struct filter *f = (struct filter *) (intptr_t) ptr;
    struct param *p = f != NULL ? find_param(f, env, name) : NULL;
    if (p != NULL) {
        p->is_float = 0;
        p->ivalue = value;
    }
}

JNIEXPORT void JNICALL Java_com_le_filter_gles_Filter_setparameterfloat(JNIEnv *env, jobject obj, jlong ptr, jstring name, jfloat value) {
    struct filter *f = (struct filter *) (intptr_t) ptr;
    struct param *p = f != NULL ? find_param(f, env, name) : NULL;
    if (p != NULL) {
        p->is_float = 1;
        p->fvalue = value;
    }
}

JNIEXPORT jlong JNICALL Java_com_le_filter_gles_FilterBridge_createrenderpipeline(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct pipeline));
}

JNIEXPORT void JNICALL Java_com_le_filter_gles_FilterBridge_add(JNIEnv *env, jclass cls, jlong renderer, jlong filter) {
    struct pipeline *r = (struct pipeline *) (intptr_t) renderer;
    if (r != NULL && filter != 0 && r->nfilters < MAX_ITEMS) {
        r->filters[r->nfilters++] = (struct filter *) (intptr_t) filter;
    }
}

/* The new filter takes the old one's place in the pipeline and in every link, to and from it. */
JNIEXPORT void JNICALL Java_com_le_filter_gles_FilterBridge_replace(JNIEnv *env, jclass cls, jlong renderer, jlong oldptr, jlong newptr) {
    struct pipeline *r = (struct pipeline *) (intptr_t) renderer;
    struct filter *old = (struct filter *) (intptr_t) oldptr;
    struct filter *new = (struct filter *) (intptr_t) newptr;
    if (r == NULL || old == NULL || new == NULL) {
        return;
    }
    for (int i = 0; i < r->nfilters; i++) {
        struct filter *f = r->filters[i];
        if (f == old) {
            r->filters[i] = new;
        }
        for (int j = 0; j < f->nlinks; j++) {
            if (f->links[j] == old) {
                f->links[j] = new;
            }
        }
    }
    memcpy(new->links, old->links, sizeof(old->links));
    new->nlinks = old->nlinks;
    free(old);
}

JNIEXPORT void JNICALL Java_com_le_filter_gles_FilterBridge_release(JNIEnv *env, jclass cls, jlong renderer, jboolean freeTextures) {
    struct pipeline *r = (struct pipeline *) (intptr_t) renderer;
    if (r == NULL) {
        return;
    }
    for (int i = 0; i < r->nfilters; i++) {
        free(r->filters[i]);
    }
    free(r);
}

JNIEXPORT jint JNICALL Java_com_le_filter_gles_FilterBridge_ondraw(JNIEnv *env, jclass cls, jlong renderer, jint texture, jint width, jint height) {
    struct pipeline *r = (struct pipeline *) (intptr_t) renderer;
    if (r != NULL) {
        r->width = width;
        r->height = height;
    }
    return texture;
}
