package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the host calls it once the mod is loaded. */
public interface ModInitializer {

    void onInitialize();
}
