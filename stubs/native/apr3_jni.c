/* Stand-in for the pen maker's native library apr3_jni: an empty library, so that the pen SDK classes that load it can load here. Its native methods stay undefined. */
