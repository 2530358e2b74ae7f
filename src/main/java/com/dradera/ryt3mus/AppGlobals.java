/*
 * Declares nothing of its own; every static field and the get methods come from AppSettings.
 */
package com.dradera.ryt3mus;

class AppGlobals extends AppSettings {}
