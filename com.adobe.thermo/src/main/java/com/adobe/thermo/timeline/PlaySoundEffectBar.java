/*
 * Provides the timeline bar for sound effects, meaning effects whose ActionScript class is
 * mx.effects.SoundEffect. The nested factory can wrap such effects that already exist on a track.
 * It can also create a new one after the user picks an asset. The chosen path is held in the
 * factory singleton between promptUser and createEffectBar, so a new bar appears only after a
 * successful prompt, and clearUserData drops the pending path. The bar is never automatic and
 * supports both duration and repeat.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.library.ExternalizedAssetManager;
import com.adobe.thermo.library.LibraryCommands;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.timeline.TimelineModel.IEffectBar;
import com.adobe.thermo.timeline.TimelineModel.IEffectBarFactory;
import com.adobe.thermo.timeline.TimelineModel.ITrackListEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlaySoundEffectBar extends EffectBar
{
    public String getFriendlyName( boolean forPI )
    {
        String result = null;
        
        result = ThermoMessages.getString( "TimelineEffectBars.soundEffectNoColon" ); //$NON-NLS-1$

        // Only the label outside the property inspector names the sound. If there is no effect, or
        // the effect has no source property, the generic label without a colon is kept.
        if( ( false == forPI ) && ( null != _effect ) )
        {
            String source = (String) _effect.getPropertyStringValue("source"); //$NON-NLS-1$
            
            if( null != source )
            {
                result = ThermoMessages.format( "TimelineEffectBars.soundEffect", source ); //$NON-NLS-1$
            }
        }
        
        return result;
    }

    public String getEditorID()
    {
        return "SoundEffect"; //$NON-NLS-1$
    }

	public boolean isAutomatic()
	{
		return false;
	}

	public boolean supportsDuration()
	{
		return true;
	}

	public boolean supportsRepeat()
	{
		return true;
	}

    public IEffectBarFactory getFactory()
    {
        return PlaySoundFactory.getInstance();
    }

    protected String getEffectASClass()
	{
		return "mx.effects.SoundEffect"; //$NON-NLS-1$
	}

	protected VirtualEffectType getVirtualEffectType()
	{
		return null;
	}

    protected void addMappedChildProperties( Map<String,PropertyInfo> properties )
    {
    }

    protected boolean effectNeeded()
    {
	    return false;
    }

    protected PlaySoundEffectBar( 
        TimelineModel.ITrackListEntry parentTrack, 
        com.adobe.flexbuilder.mxmlmodel.IEffect effect 
        )
    {
	    super( parentTrack, effect );
    }

    protected static class PlaySoundFactory extends Factory
    {
        public static Factory getInstance()
        {
            return _instance;
        }

	    public String getEffectASClass()
	    {
		    return "mx.effects.SoundEffect"; //$NON-NLS-1$
	    }

	    public boolean promptUser()
	    {
            // Clears any path left from an earlier prompt, so a cancelled or empty dialog leaves
            // source null and the method returns false.
            source = null;

            FlexDialogResultHandler resultHandler = LibraryCommands.getInstance().selectAssetInternal(
                        null, 2.0 );
            Map<String, Object> resultData = resultHandler.getData();
	        // Null data means the dialog produced no selection, so source stays null.
	        if( resultData != null )
	        {
	            source = (String) resultData.get( "path" ); //$NON-NLS-1$
	            // The raw selected path is passed through ItemUtils.processSetSource before it is
	            // stored for createEffectBar.
	            source = ItemUtils.processSetSource( source );
	        }
            if( source != null )
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
        }

	    public void clearUserData()
	    {
	        source = null;
	    }

	    public IEffectBar createEffectBar(ITrackListEntry parentTrack)
	    {
	        PlaySoundEffectBar result = null;
	        
	        IMXMLModel model = TimelineModel.getInstance().getMXMLModel( false );
	        
	        // Unless promptUser succeeded since the last clear, source is null and nothing is
	        // created; the caller then gets null.
	        if( null != source )
	        {
	            // Effect creation and both property writes share one edit batch. The finally block
	            // ends the batch even if createEffect or a setter throws.
	            model.beginEditBatch();
	            
                try
                {
	                IEffect effect = createEffect( parentTrack, "mx.effects.SoundEffect" ); //$NON-NLS-1$

	                // The stored path is turned into a linked asset path, and that linked form is
	                // what the new effect's source property holds.
	                String linkedSource = ExternalizedAssetManager.getInstance().generateLinkedAssetPath(source);

	                if( null != effect )
	                {
	                    result = new PlaySoundEffectBar( parentTrack, effect );
	                    
	                    if( null != result )
	                    {
	                        result.setProperty( "source", linkedSource); //$NON-NLS-1$
	                        // Sets the default duration to 1000, which Flex effects read as
	                        // milliseconds.
	                        result.setProperty( "duration", 1000 ); //$NON-NLS-1$
	                    }
	                }
                }
                finally
                {
                    model.endEditBatch();
                }
	        }
	        
	        return result;
		}

	    public Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
	    {
	        Set<IEffectBar> result = new HashSet<IEffectBar>();
	        
	        for( IEffect effect : knownEffects )
	        {
	            // Only an exact class match is wrapped; every other effect in the collection is
	            // skipped here.
	            if( "mx.effects.SoundEffect".equals( effect.getAsClass() ) ) //$NON-NLS-1$
	            {
	                result.add( new PlaySoundEffectBar( parentTrack, effect ) );
	            }
	        }

	        return result;
	    }
	    
	    public Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> knownEffects,
	                                                   String fromState, String toState)
	    {
	        // The state pair plays no part, so transitions get the same bars as the two-argument
	        // form.
	        return createEffectBars( parentTrack, knownEffects );
	    }
	    
	    /**
	     * Pending asset path written by promptUser, read by createEffectBar and reset by
	     * clearUserData. The factory is a single shared instance, so this value is shared by every
	     * caller.
	     */
	    private String source = null;
	    private static PlaySoundFactory _instance = new PlaySoundFactory();
	}
}
