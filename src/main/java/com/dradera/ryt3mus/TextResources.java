/*
 * Another name for the StringResources lookup, with no members added.
 */
package com.dradera.ryt3mus;

class TextResources extends StringResources {}
