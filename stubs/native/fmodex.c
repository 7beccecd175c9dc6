/*
 * Stands in for libfmodex, the audio engine library that QobuzLib loads before libqobuz.
 *
 * Empty on purpose: the Java code never calls into it, and the stand-in for libqobuz
 * (qobuz.c) plays by the clock, with no audio device. Only System.loadLibrary("fmodex") needs
 * the file to exist.
 */
typedef int fmodex_empty_unit; /* ISO C wants at least one declaration in a translation unit */
