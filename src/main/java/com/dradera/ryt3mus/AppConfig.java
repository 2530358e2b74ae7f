/*
 * Adds no members to GlobalConfig; it only gives that class a second name in this package.
 */
package com.dradera.ryt3mus;

class AppConfig extends GlobalConfig {}
