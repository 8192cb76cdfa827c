/*
 * Stand-in for the native library pcpudetect that org.obdarix.util.cpu.CpuDetect loads: the
 * original can't be had. cpu() answers "neon" when the processor lists NEON (ARM "neon" or
 * arm64 "asimd" in /proc/cpuinfo), else the machine name from uname (e.g. "x86_64").
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/utsname.h>

JNIEXPORT jstring JNICALL Java_org_obdarix_util_cpu_CpuDetect_cpu(JNIEnv *env, jobject self) {
    char line[4096];
    struct utsname u;
    FILE *f = fopen("/proc/cpuinfo", "r");
    int neon = 0;
    while (f && !neon && fgets(line, sizeof line, f)) {
        if (!strncmp(line, "Features", 8) || !strncmp(line, "flags", 5)) {
            neon = strstr(line, " neon") || strstr(line, " asimd");
        }
    }
    if (f) fclose(f);
    if (neon) return (*env)->NewStringUTF(env, "neon");
    return (*env)->NewStringUTF(env, uname(&u) == 0 ? u.machine : "");
}
