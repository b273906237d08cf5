/* The app's native helpers (Commands.java): file modes, empty files and FIFOs made with an exact
 * mode, and whether SELinux enforces. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* 1 when SELinux enforces, 0 when it is present but permissive, -1 when the kernel has none */
JNIEXPORT jint JNICALL Java_os_devwom_utils_Commands_se_1enabled(JNIEnv *env, jclass c, jint init)
{
    char v = 0;
    int fd = open("/sys/fs/selinux/enforce", O_RDONLY);
    if (fd < 0)
        return -1;
    if (read(fd, &v, 1) != 1)
        v = '0';
    close(fd);
    return v == '1' ? 1 : 0;
}

JNIEXPORT void JNICALL Java_os_devwom_utils_Commands_initCommands(JNIEnv *env, jclass c, jobject ctx)
{
    umask(0);
}

JNIEXPORT jint JNICALL Java_os_devwom_utils_Commands_chmod(JNIEnv *env, jclass c, jstring path, jint mode)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int r = chmod(p, (mode_t) mode) == 0 ? 0 : errno;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

/* st_mode, or -1 when the file cannot be read */
JNIEXPORT jint JNICALL Java_os_devwom_utils_Commands_getmod(JNIEnv *env, jclass c, jstring path)
{
    struct stat st;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int r = stat(p, &st) == 0 ? (int) st.st_mode : -1;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

/* Creates the file with exactly that mode, whatever the umask: the mode bits carry flags. 0 or errno */
JNIEXPORT jint JNICALL Java_os_devwom_utils_Commands_createEmptyFile(JNIEnv *env, jclass c, jstring path, jint mode)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    mode_t old = umask(0);
    int fd = open(p, O_CREAT | O_WRONLY | O_TRUNC, (mode_t) mode);
    int r = fd < 0 ? errno : 0;
    umask(old);
    if (fd >= 0)
        close(fd);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

/* 0 or errno; a FIFO that is already there is used again */
JNIEXPORT jint JNICALL Java_os_devwom_utils_Commands_createfifo(JNIEnv *env, jclass c, jstring path, jint mode)
{
    struct stat st;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    mode_t old = umask(0);
    int r = mkfifo(p, (mode_t) mode) == 0 ? 0 : errno;
    umask(old);
    if (r == EEXIST && stat(p, &st) == 0 && S_ISFIFO(st.st_mode))
        r = 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}
