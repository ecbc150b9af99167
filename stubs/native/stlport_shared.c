/*
 * Stand-in for libstlport_shared.so, the C++ runtime that the native engine
 * links against. The engine stand-in needs none of it, so this library is
 * empty: Bridge only has to be able to load it.
 */
