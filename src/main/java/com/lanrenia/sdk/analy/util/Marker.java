/*
 * Declares an empty package-private interface with no methods or constants.
 */
package com.lanrenia.sdk.analy.util;

interface Marker
{
}
