/*
 * Empty package-private interface that declares no members.
 */
package com.lanrenia.sdk.analy;

interface AnalyMarker {
}
