/*
 * Declares nothing of its own; every member comes from GlobalConfig.
 */
package com.dradera.ryt3mus;

class Constants extends GlobalConfig {}
