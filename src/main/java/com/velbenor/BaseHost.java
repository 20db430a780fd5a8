package com.velbenor;

/**
 * Declares no members of its own; all behaviour comes from HostBase.
 */
public class BaseHost extends HostBase {}
