package com.velbenor;

/**
 * Declares no members of its own; all behaviour comes from ScalePageTransformer.
 */
public class BaseHost extends ScalePageTransformer {}
