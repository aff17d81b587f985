package com.belbeno.assessment.plugin;

public class PluginResourceManager<T> {
}
