/*
 * Stand-in for the native transcoder libraries pgtranscoder / pgtranscoderneon that
 * com.zaldaro.transcode.Transcoder loads: the original ffmpeg build for Android can't be had.
 * call() takes the ffmpeg-style argument list Transcoder builds ("pg" in argv[0]), probes the
 * first input with Debian's ffprobe and reports it through Transcoder.info(duration ms, width,
 * height, rotation), then hands the arguments on to Debian's ffmpeg and reports the share done
 * (0-100) through Transcoder.progress(int). A list with no output (the last argument is the
 * input, as get_info passes it) is only probed. interrupt() stops the running ffmpeg.
 * Plain C over POSIX: the same source builds on x86_64 and arm64.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* Transcoder serializes its calls on one lock, so one running child at a time. */
static volatile pid_t running = 0;

/* ffmpeg time syntax: [-][[HH:]MM:]SS[.frac] or plain seconds; returns microseconds. */
static long long parse_time_us(const char *s) {
    int neg = *s == '-';
    double total = 0, part;
    char *end;
    if (neg) s++;
    for (;;) {
        part = strtod(s, &end);
        total = total * 60 + part;
        if (*end != ':') break;
        s = end + 1;
    }
    return (long long) ((neg ? -total : total) * 1000000.0);
}

/* Starts argv with stdout on a pipe (returned in *out) and stdin on /dev/null. */
static pid_t spawn(char **argv, int *out) {
    int fds[2];
    pid_t pid;
    posix_spawn_file_actions_t fa;
    if (pipe2(fds, O_CLOEXEC) != 0) return -1;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
    if (posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ) != 0) pid = -1;
    posix_spawn_file_actions_destroy(&fa);
    close(fds[1]);
    if (pid < 0) {
        close(fds[0]);
        return -1;
    }
    *out = fds[0];
    return pid;
}

static int wait_exit(pid_t pid) {
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* Probes src; on success sets duration (ms), width, height, rotation (degrees, 0-359). */
static int probe(const char *src, int *duration, int *width, int *height, int *rotation) {
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:stream_tags=rotate:stream_side_data=rotation:format=duration",
                    "-of", "default=noprint_wrappers=1", (char *) src, NULL};
    char line[256];
    int fd, found = 0, rc, tag = 0;
    FILE *in;
    pid_t pid = spawn(argv, &fd);
    if (pid < 0) return 0;
    *duration = 0, *width = 0, *height = 0, *rotation = 0;
    in = fdopen(fd, "r");
    while (fgets(line, sizeof line, in)) {
        if (!strncmp(line, "duration=", 9)) {
            /* a still image has no duration ("N/A"): it counts as 0 ms */
            if (line[9] >= '0' && line[9] <= '9') *duration = (int) (parse_time_us(line + 9) / 1000);
            found = 1;
        } else if (!strncmp(line, "width=", 6)) {
            *width = atoi(line + 6);
        } else if (!strncmp(line, "height=", 7)) {
            *height = atoi(line + 7);
        } else if (!strncmp(line, "TAG:rotate=", 11)) {
            *rotation = atoi(line + 11);
            tag = 1;
        } else if (!strncmp(line, "rotation=", 9) && !tag) {
            /* display matrix angle as this ffprobe reports it (ffmpeg 5.1 gives 90 for rotate=90) */
            *rotation = atoi(line + 9);
        }
    }
    fclose(in);
    rc = wait_exit(pid);
    *rotation = ((*rotation % 360) + 360) % 360;
    return rc == 0 && found;
}

JNIEXPORT jint JNICALL Java_com_zaldaro_transcode_Transcoder_call(JNIEnv *env, jobject self,
                                                                  jbyteArray command, jint length) {
    jsize size = (*env)->GetArrayLength(env, command);
    char *buf = malloc(size + 1);
    char **argv = calloc(length + 8, sizeof(char *));
    const char *input = NULL;
    long long start_us = 0, limit_us = -1, total_us;
    int i, n = 0, rc, fd, pos, duration, width, height, rotation, probed, last = -1;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID info = (*env)->GetMethodID(env, cls, "info", "(IIII)V");
    jmethodID progress = (*env)->GetMethodID(env, cls, "progress", "(I)V");
    char line[256];
    FILE *out;
    pid_t pid;

    (*env)->GetByteArrayRegion(env, command, 0, size, (jbyte *) buf);
    buf[size] = 0;
    /* NUL-terminated UTF-8 strings; argv[0] ("pg") becomes ffmpeg */
    argv[n++] = "ffmpeg";
    argv[n++] = "-hide_banner";
    argv[n++] = "-nostdin";
    argv[n++] = "-loglevel";
    argv[n++] = "error";
    argv[n++] = "-progress";
    argv[n++] = "pipe:1";
    for (i = 0, pos = 0; i < length && pos < size; i++) {
        char *arg = buf + pos;
        pos += strlen(arg) + 1;
        if (i == 0) continue;
        argv[n++] = arg;
        if (i > 1 && !strcmp(argv[n - 2], "-i")) {
            if (!input) input = arg;
        } else if (i > 1 && !strcmp(argv[n - 2], "-ss") && !input) {
            start_us = parse_time_us(arg);
        } else if (i > 1 && !strcmp(argv[n - 2], "-t")) {
            limit_us = parse_time_us(arg);
        }
        last = i > 1 && !strcmp(argv[n - 2], "-i");
    }
    argv[n] = NULL;

    probed = input && probe(input, &duration, &width, &height, &rotation);
    if (probed) {
        (*env)->CallVoidMethod(env, self, info, duration, width, height, rotation);
    }
    if (!input || last || (*env)->ExceptionCheck(env)) {
        /* nothing to write: a probe only */
        free(argv);
        free(buf);
        return probed ? 0 : 1;
    }

    total_us = limit_us >= 0 ? limit_us : (probed ? duration * 1000LL - start_us : 0);
    pid = spawn(argv, &fd);
    if (pid < 0) {
        free(argv);
        free(buf);
        return -1;
    }
    running = pid;
    out = fdopen(fd, "r");
    {
        int shown = -1, share;
        while (fgets(line, sizeof line, out)) {
            if (strncmp(line, "out_time_us=", 12) || total_us <= 0) continue;
            share = (int) (strtoll(line + 12, NULL, 10) * 100 / total_us);
            share = share < 0 ? 0 : share > 99 ? 99 : share;
            if (share != shown && !(*env)->ExceptionCheck(env)) {
                shown = share;
                (*env)->CallVoidMethod(env, self, progress, share);
            }
        }
        fclose(out);
        rc = wait_exit(pid);
        running = 0;
        /* all done only when ffmpeg finished well (not when it was stopped) */
        if (rc == 0 && !(*env)->ExceptionCheck(env)) {
            (*env)->CallVoidMethod(env, self, progress, 100);
        }
    }
    free(argv);
    free(buf);
    return rc;
}

JNIEXPORT void JNICALL Java_com_zaldaro_transcode_Transcoder_interrupt(JNIEnv *env, jobject self) {
    pid_t pid = running;
    if (pid > 0) kill(pid, SIGTERM);
}
