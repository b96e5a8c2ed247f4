package com.pelvibex.stf.consts;

/**
 * This class contains all the constants that are specific to JUnit test cases.
 */
public interface JUnitConstants {
    /**
     * The values are the literal parameter names that test cases look up, so they must match those
     * names exactly, including case.
     */
    public String ZIPFILE_NAME          = "zipFileName";
    public String COMPONENT_GUID        = "ComponentGUID";
    public String COMPONENT_VERSION     = "Version";
    public String RESOURCES             = "Resources";
    public String RESOURCE_FILE         = "ResourceFile";
    public String ICON_FILE             = "IconFile";
    public String NEW_VERSION_NUMBER    = "NewVersionNumber";
    public String FPS_NAME              = "fpsName";
}
