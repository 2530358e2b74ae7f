/*
 * Declares nothing of its own; every member of AppConstants comes from GlobalConfig.
 */
package com.dradera.ryt3mus;

class AppConstants extends GlobalConfig {}
