/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.motorola.aui;

class MultiTouchGestureDetector$1 {}
