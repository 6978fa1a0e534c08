/*
 * Presents a plot element as a fixed, ordered list of 21 properties. Each entry pairs a property
 * ID with a resolver that picks the element holding it: either the element itself, or the plot's
 * turning point whose station index matches a connector slot. getProperty takes the pair at the
 * given index, resolves the element and asks it for the property.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.Property;

public class PlotPropertyProvider implements PropertyProvider
{
    interface ElementResolver
    {
        ScriptElement propertyElementFor( ScriptElement element );
    }

    static class SameElementResolver implements ElementResolver
    {
        @Override
        public ScriptElement propertyElementFor( final ScriptElement element )
        {
            return element;
        }
    }

    static class TurningPointResolver implements ElementResolver
    {
        private final int fStationIndex;

        /**
         * The connector index must be valid for Plot.kTurningPointStationIndex; otherwise building
         * the provider fails with ArrayIndexOutOfBoundsException.
         */
        TurningPointResolver( final int connectorIndex )
        {
            fStationIndex = Plot.kTurningPointStationIndex[connectorIndex];
        }

        @Override
        public ScriptElement propertyElementFor( final ScriptElement element )
        {
            if( element instanceof Plot )
            {
                // Returns the first turning point with the matching station; every entry is cast
                // to TurningPoint.
                for( final ScriptElement e : ((Plot) element).getTurningPoints() )
                {
                    final TurningPoint t = (TurningPoint) e;
                    if( t.getStationIndex() == fStationIndex )
                    {
                        return t;
                    }
                }
            }

            // A non-plot element, or a plot without a matching turning point, falls back to the
            // element itself, which is then asked for TURNING_POINT_DESCRIPTION.
            return element;
        }
    }

    static class ResolverPropertyPair
    {
        public ElementResolver resolver;
        public int propertyID;

        ResolverPropertyPair( final ElementResolver resolver, final int propertyID )
        {
            this.resolver = resolver;
            this.propertyID = propertyID;
        }
    }

    /**
     * Has no state, so one instance serves all entries of all providers.
     */
    private static final SameElementResolver sSameElementResolver = new SameElementResolver();

    private final ResolverPropertyPair[] fPropertyPairs;
    {
        // Built per instance in an initializer. The array order defines the property indices
        // callers see: connector slots 0 to 5 sit between the direction entries, and slots 6 and 7
        // follow NEW_LIVE_DESCRIPTION.
        fPropertyPairs = new ResolverPropertyPair[] {
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.TEXT ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.MAIN_CHARACTER ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.OLD_LIVE_QUALITY ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.OLD_LIVE_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.IMPULSE_DIRECTION ),
            new ResolverPropertyPair( new TurningPointResolver( 0 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.PLOT_POINT_ONE_DIRECTION ),
            new ResolverPropertyPair( new TurningPointResolver( 1 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.PINCH_POINT_ONE_DIRECTION ),
            new ResolverPropertyPair( new TurningPointResolver( 2 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.MID_POINT_DIRECTION ),
            new ResolverPropertyPair( new TurningPointResolver( 3 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.PINCH_POINT_TWO_DIRECTION ),
            new ResolverPropertyPair( new TurningPointResolver( 4 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.PLOT_POINT_TWO_DIRECTION ),
            new ResolverPropertyPair( new TurningPointResolver( 5 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.KLIMAX_DIRECTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.NEW_LIVE_DESCRIPTION ),
            new ResolverPropertyPair( new TurningPointResolver( 6 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( new TurningPointResolver( 7 ), PropertyIDs.TURNING_POINT_DESCRIPTION ),
            new ResolverPropertyPair( sSameElementResolver, PropertyIDs.LAST_TWIST_DIRECTION )
        };
    }

    @Override
    public int countProperties( final ScriptElement element )
    {
        // Always 21, whatever the element.
        return fPropertyPairs.length;
    }

    @Override
    public Property getProperty( final ScriptElement element, final int propertyIndex )
    {
        // propertyIndex must be in 0 to 20, else ArrayIndexOutOfBoundsException.
        final ResolverPropertyPair p = fPropertyPairs[propertyIndex];
        return p.resolver.propertyElementFor( element ).findProperty( p.propertyID );
    }
}
