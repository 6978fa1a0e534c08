/*
 * Holds the app's current mode, version and feature bit masks, and notifies registered listeners
 * of each real change. Setting a version first notifies version listeners. It then replaces both
 * the enabled and visible masks with that version's tier, which fires the features notification.
 * Setting the same value again does nothing. The tiers nest: the plus mask contains the free one,
 * and the pro mask contains the plus one.
 */
package com.obrivik.validation;

import com.obrivik.util.ListenerList;

public class FeatureSet
{
    /**
     * Identifies the version of this build.
     */
    public enum Version
    {
        FREE,
        PLUS,
        PRO
    }
    
    public enum Mode 
    {
        UNKOWN,
        BETA,
        TEST,
        FREE,
        PAID
    }

    /**
     * Each constant is a single distinct bit, so features combine with | and are tested with &,
     * for example (getEnabledFeatures() & PLOTS) != 0.
     */
    public static final int PLOTS = 0x0000001;
    public static final int PLOT_MODE = 0x0000400; //1024
    public static final int PLOT_CURVES = 0x0001000; //4096
    public static final int CHARACTER_PANEL = 0x0000002;
    public static final int LOCATION_PANEL = 0x0000004;
    public static final int IDEAS_PANEL = 0x0000008;
    public static final int GUIDANCE_PANEL = 0x0000010;
    public static final int ANNOTATIONS_PANEL = 0x0010000; //65536
    public static final int PLOT_CURVES_PANEL = 0x0020000; //131072
    public static final int STRUCTURE_CONFIGURATION = 0x0000020;
    public static final int FORCED_STEPS = 0x0000040;
    public static final int GLOBAL_FILTERING = 0x0000080;
    public static final int COMPARE_VERSIONS = 0x0000100;
    public static final int WORK_CONTEXTS = 0x0000200;
    public static final int TEXT_LEVELS = 0x0000800; //2048
    public static final int START_WITH_OUTLINES = 0x0002000; //8192
    public static final int SUB_PLOT_TURNING_POINTS = 0x0004000; //16384
    public static final int BREAKDOWN_INFO = 0x0008000; // 32768
    public static final int TRACK_CHANGES = 0x0040000; //262144
    public static final int TEXT_ELEMENT_NUMBERS = 0x0080000; //524288
    public static final int CUSTOM_STRUCTURE_MODELS = 0x0100000; //1048576
    public static final int OVERVIEW_COLORS = 0x0200000; //2097152
    public static final int NEW_WITH_STORYLINE = 0x0400000; //4194304
    public static final int EXTERNAL_REFERENCES = 0x0800000; //8388608

    
    /**
     * The free tier enables only the ideas panel, a mask of 8.
     */
    public static int getFreeFeatures()
    {
        return (IDEAS_PANEL);
    }
    
    /**
     * Builds on the free mask and adds 13 more bits; listing IDEAS_PANEL again changes nothing
     * under |.
     */
    public static int getPlusFeatures()
    {
        return (getFreeFeatures() | PLOTS | CHARACTER_PANEL 
                | LOCATION_PANEL | IDEAS_PANEL | 
                GUIDANCE_PANEL | STRUCTURE_CONFIGURATION | FORCED_STEPS 
                | BREAKDOWN_INFO 
                | TRACK_CHANGES | TEXT_ELEMENT_NUMBERS
                | OVERVIEW_COLORS
                | ANNOTATIONS_PANEL
                | NEW_WITH_STORYLINE | EXTERNAL_REFERENCES);
    }
    
    /**
     * Together with the plus tier this covers all 24 constants, so a pro build has every feature
     * bit set.
     */
    public static int getProFeatures()
    {
        return (getPlusFeatures() | PLOT_MODE | PLOT_CURVES
                | PLOT_CURVES_PANEL | GLOBAL_FILTERING | COMPARE_VERSIONS 
                | WORK_CONTEXTS | TEXT_LEVELS | START_WITH_OUTLINES
                | SUB_PLOT_TURNING_POINTS
                | CUSTOM_STRUCTURE_MODELS);
    }
    
    /**
     * Empty bodies let a listener override only the events it needs.
     */
    public static abstract class ListenerAdapter implements Listener
    {
        public void modeChanged(FeatureSet source, Mode oldMode, Mode newMode) {}
        public void versionChanged(FeatureSet source, Version newVersion) {}
        public void featuresChanged(FeatureSet source, int changed, int affecting) {}
        public void infoChanged(FeatureSet source, String info) {}
    }
    
    public interface Listener 
    {
        void modeChanged(FeatureSet source, Mode oldMode, Mode newMode);
        void versionChanged(FeatureSet source, Version version);
        void featuresChanged(FeatureSet source, int enabled, int visible);
        void infoChanged(FeatureSet source, String newInfo);
    }
    
    private Mode fMode;
    private Version fVersion;
    private int fEnabledFeatures;
    private int fVisibleFeatures;
    private String fInfo;
    
    
    private ListenerList<Listener> fListeners = new ListenerList<FeatureSet.Listener>();
    
    /**
     * The listener list is still empty while the constructor runs, so these initial settings reach
     * no listener; setVersion(PRO) leaves both masks at the pro tier.
     */
    public FeatureSet()
    {
        setMode(Mode.UNKOWN);
        setVersion(Version.PRO);
        setInfo("");
    }
    
    public final void addListener(Listener listener)
    {
        fListeners.addListener(listener);
    }
    
    public final void removeListener(Listener listener)
    {
        fListeners.removeListener(listener);
    }
    
    public final void setMode(Mode newMode)
    {
        // Null is rejected here, so after construction getMode never returns null.
        if (newMode == null)
            throw new NullPointerException();
        
        if (fMode == newMode)
            return;
        
        Mode oldMode = fMode;
        fMode = newMode;
        notifyModeChanged(oldMode, fMode);
    }
    
    public final Mode getMode()
    {
        return fMode;
    }
    
    public final boolean modeAllowsSwitchingVersions()
    {
        return fMode.equals(Mode.TEST);
    }
    
    public final void setVersion(Version version)
    {
        if (version == null)
            throw new NullPointerException();
        
        if (fVersion == version)
            return;
        
        // Listeners get versionChanged before the masks change, so a getEnabledFeatures call
        // inside that callback still returns the previous version's mask.
        fVersion = version;
        notifyVersionChanged(fVersion);
        setFeaturesForVersion(fVersion);
    }
    
    public final Version getVersion()
    {
        return fVersion;
    }
    
    public final void setInfo(String info)
    {
        if (info == null)
            throw new NullPointerException();

        // The comparison uses equals, so a new string with the same text does not notify; the
        // first call always passes because fInfo starts as null.
        if (info.equals(fInfo))
            return;

        fInfo = info;
        notifyInfoChanged(fInfo);
    }
    
    public final String getInfo()
    {
        return fInfo;
    }
    
    /**
     * Public so that callers can restore a version's default masks without changing the version;
     * if the masks already match, setFeatures returns without notifying.
     */
    public final void setFeaturesForVersion(Version version)
    {
        if (version == null)
            throw new NullPointerException();
        
        int freeFeatures = FeatureSet.getFreeFeatures();
        int plusFeatures = FeatureSet.getPlusFeatures();
        int proFeatures = FeatureSet.getProFeatures();
        
        switch (version)
        {
            case FREE: 
                setFeatures(freeFeatures, freeFeatures); break;
            case PLUS:
                setFeatures(plusFeatures, plusFeatures); break;
            case PRO:
                setFeatures(proFeatures, proFeatures); break;
        }
    }
    
    public final int getEnabledFeatures()
    {
        return fEnabledFeatures;        
    }
    
    public final int getVisibleFeatures()
    {
        return fVisibleFeatures;        
    }
    
    private void setFeatures(int enabledFeatures, int visibleFeatures)
    {
        if (fEnabledFeatures == enabledFeatures && fVisibleFeatures == visibleFeatures)
            return;
        
        // Enabled features must be a subset of the visible ones. For enabled 0x3 and visible 0x1,
        // 0x1 & 0x3 = 0x1, which differs from 0x3, so this throws. The version tiers pass both
        // arguments equal and always pass.
        if ((visibleFeatures & enabledFeatures) != enabledFeatures)
        {
            throw new RuntimeException("Can't enable features that are not supposed to be visible.");
        }
        
        fEnabledFeatures = enabledFeatures;
        fVisibleFeatures = visibleFeatures;
        
        notifyFeaturesChanged(fEnabledFeatures, fVisibleFeatures);
    }
    
    private void notifyModeChanged(Mode oldMode, Mode newMode)
    {
        for (Listener listener : fListeners)
            listener.modeChanged(this, oldMode, newMode);
    }

    private void notifyVersionChanged(Version version)
    {
        for (Listener listener : fListeners)
            listener.versionChanged(this, version);
    }
    
    private void notifyInfoChanged(String newInfo)
    {
        for (Listener listener : fListeners)
            listener.infoChanged(this, newInfo);
    }
    
    /**
     * setFeatures passes the enabled mask as the first argument and the visible mask as the
     * second.
     */
    private void notifyFeaturesChanged(int changed, int affecting)
    {
        for (Listener listener : fListeners)
            listener.featuresChanged(this, changed, affecting);
    }
}
