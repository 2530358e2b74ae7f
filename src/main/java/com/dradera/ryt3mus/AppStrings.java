/*
 * Declares nothing of its own; every member comes from StringResources.
 */
package com.dradera.ryt3mus;

class AppStrings extends StringResources {}
