/* Stand-in for the ODV library's native part (libodv4javaapi): empty; the Java stand-in in this folder does the work. */
void odv4javaapi_stand_in(void) {}
