/*
 * Stand-in for libc++_shared and libopenh264: the wrappers load them before their own library;
 * nothing is needed from them.
 */
int stub_library_present = 1;
