/*
 * Holds the settings of one profile as a plain bean. ExecutionController.deployProfile reads every
 * getter and writes the values into a properties file at getServerConfigFilePath, leaving out
 * address settings that are still null. The two derived setters build strings from their arguments
 * instead of storing them, so setProfileType and setServerConfigFilePath must both be called
 * before deployment. The type passed to setServerConfigFilePath also becomes the file name.
 */
package com.pelvibex.stf.framework;

import java.io.File;

/**
 * The settings of one server profile to deploy: where it runs, its role and the servers it talks
 * to. ExecutionController writes them to the profile's configuration file.
 */
public class DeploymentUnit {
    /**
     * Written out as the haProfile setting. Nothing here ties it to the isHA argument of
     * setProfileType, so the two can disagree unless both are set together.
     */
    private boolean haProfile;
    private String profileDir;
    private String machineAddress;
    /**
     * The address fields may stay null; deployProfile then omits the key from the file rather than
     * writing an empty value.
     */
    private String primaryFESUrl;
    private String secFESUrl;
    private String backupPeerURL;
    private String lockFilePath;
    private String profileType;
    private String serverConfigFilePath;
    private String gatewayMachineAddress;
    private boolean isSSL;
    private boolean isJetty;
    private boolean isbasicAuth;

    public boolean isHAProfile() {
        return haProfile;
    }

    public void setHAProfile(boolean haProfile) {
        this.haProfile = haProfile;
    }

    /**
     * @return the profile folder under the profiles folder
     */
    public String getProfileDir() {
        return profileDir;
    }

    public void setProfileDir(String profileDir) {
        this.profileDir = profileDir;
    }

    /**
     * @return the address of the machine the profile runs on
     */
    public String getMachineAddress() {
        return machineAddress;
    }

    public void setMachineAddress(String machineAddress) {
        this.machineAddress = machineAddress;
    }

    public String getPrimaryFESUrl() {
        return primaryFESUrl;
    }

    public void setPrimaryFESUrl(String primaryFESUrl) {
        this.primaryFESUrl = primaryFESUrl;
    }

    public String getSecFESUrl() {
        return secFESUrl;
    }

    public void setSecFESUrl(String secFESUrl) {
        this.secFESUrl = secFESUrl;
    }

    public String getBackupPeerURL() {
        return backupPeerURL;
    }

    public void setBackupPeerURL(String backupPeerURL) {
        this.backupPeerURL = backupPeerURL;
    }

    public String getLockFilePath() {
        return lockFilePath;
    }

    public void setLockFilePath(String lockFilePath) {
        this.lockFilePath = lockFilePath;
    }

    /**
     * @return the mode, or mode_primary or mode_secondary for an HA member
     */
    public String getProfileType() {
        return profileType;
    }

    /**
     * @param mode the server mode, such as "fes" or "fps"
     * @param isHA true for a member of an HA pair
     * @param isPrimary true for the primary member, false for the secondary
     */
    public void setProfileType(String mode, boolean isHA, boolean isPrimary) {
        // Example: ("fes", true, false) gives "fes_secondary", and ("fps", false, true) gives
        // "fps", because isPrimary is ignored when isHA is false.
        if(!isHA)
            profileType = mode;
        else
            profileType = mode + (isPrimary ? "_primary" : "_secondary");
    }

    /**
     * @return the configuration file, relative to the profiles folder
     */
    public String getServerConfigFilePath() {
        return serverConfigFilePath;
    }

    /**
     * Sets the configuration file to profileName/profileType.properties.
     */
    public void setServerConfigFilePath(String profileType, String profileName) {
        // Example: profileType "fes_primary" and profileName "p1" give "p1/fes_primary.properties"
        // on Unix. ExecutionController resolves this path against the profiles folder, and
        // sendConfiguration zips exactly this file. The type comes first in the argument list and
        // the name second.
        serverConfigFilePath = profileName + File.separator + profileType + ".properties";
    }

    public String getGatewayMachineAddress() {
        return gatewayMachineAddress;
    }

    public void setGatewayMachineAddress(String gatewayMachineAddress) {
        this.gatewayMachineAddress = gatewayMachineAddress;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public void setIsSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public boolean isJetty() {
        return isJetty;
    }

    public void setIsJetty(boolean isJetty) {
        this.isJetty = isJetty;
    }

    public boolean isbasicAuth() {
        return isbasicAuth;
    }

    public void setIsbasicAuth(boolean isbasicAuth) {
        this.isbasicAuth = isbasicAuth;
    }
}
