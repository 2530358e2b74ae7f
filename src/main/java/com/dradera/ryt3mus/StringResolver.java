/*
 * Another name for the StringResources lookup; it adds no members.
 */
package com.dradera.ryt3mus;

class StringResolver extends StringResources {}
