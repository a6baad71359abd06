/* Renderer stand-in (see README): JNI natives of the engine. */
#include <jni.h>
