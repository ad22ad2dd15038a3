/*
 * Models one timeline bar per effect type on one target track. A bar is either backed by a real
 * effect item in the MXML model or is virtual, with _effect null, until a write needs an item. The
 * static createEffectBars helpers ask every non-null factory in EffectFactoryType for bars. Each
 * bar reads timing and easer values from its effect, falling back to defaults. setProperty and
 * setEaser create the effect through makeReal on first write, and revirtualize can delete it again
 * once an automatic transition bar is back at default timing. Model writes run inside edit
 * batches, and every bar registers with one static SharingAdapter so update and remove can send
 * its id to the timeline interface; dispose must be called to end that registration.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.Effect;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.InlineStatesEncoder;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo.FCPropertyInfo.PropertyType;
import com.adobe.thermo.core.sharedmodel.AbstractModelSharingAdapter;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.interfaces.TimelineModelInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.propertiespanel.MXMLProperties;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.timeline.TimelineModel.IEffectBar;
import com.adobe.thermo.timeline.TimelineModel.IEffectBarFactory;
import com.adobe.thermo.timeline.TimelineModel.ITrackListEntry;
import com.adobe.thermo.timeline.TimelineModel.ITransitionListEntry;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bar keeps three pieces of state: its parent track, the base item of that track's target, and
 * the effect item, which is null for a virtual bar. Subclasses supply the effect class, the
 * virtual type, whether an effect is needed, and any extra mapped properties; this base class does
 * the model editing around them.
 */
public abstract class EffectBar implements IEffectBar
{
   /**
    * Effect types, each with the factory that creates its bars.
    */
   public enum EffectFactoryType
   {
      Fade(FadeEffectBar.FadeFactory.getInstance()),
      Move(MoveEffectBar.MoveFactory.getInstance()),
      Resize(ResizeEffectBar.ResizeFactory.getInstance()),
      Rotate(RotateEffectBar.RotateFactory.getInstance()),
      Layout(LayoutEffectBar.LayoutFactory.getInstance()),
      Rotate3D(Rotate3DEffectBar.Rotate3DFactory.getInstance()),
      
      SetState(SetStateEffectBar.SetStateFactory.getInstance()),

      SetProperty(SetActionEffectBar.SetActionFactory.getInstance()),
      PlaySound(PlaySoundEffectBar.PlaySoundFactory.getInstance()),
      /**
       * The five video and SWF entries share one CallAction factory class, each obtained for its
       * own action type, so that class is asked for bars several times per track with different
       * types.
       */
      PlayVideo(CallActionEffectBar.CallActionFactory.getInstance(CallActionEffectBar.Type.playVideo)),
      PauseVideo(CallActionEffectBar.CallActionFactory.getInstance(CallActionEffectBar.Type.pauseVideo)),
      StopVideo(CallActionEffectBar.CallActionFactory.getInstance(CallActionEffectBar.Type.stopVideo)),
      PlaySWF(CallActionEffectBar.CallActionFactory.getInstance(CallActionEffectBar.Type.playSWF)),
      StopSWF(CallActionEffectBar.CallActionFactory.getInstance(CallActionEffectBar.Type.stopSWF)),
      GotoAndPlaySWF(CallActionEffectBar.CallActionFactory.getInstance(CallActionEffectBar.Type.gotoAndPlaySWF)),
      GotoAndStopSWF(CallActionEffectBar.CallActionFactory.getInstance(CallActionEffectBar.Type.gotoAndStopSWF)),
      
      /**
       * Fill and stroke variants reuse one factory class each, told apart only by the color type
       * passed to getInstance.
       */
      SolidFill(SolidColorEffectBar.SolidColorFactory.getInstance(FillStrokeEffectBar.ColorType.Fill)),
      SolidStroke(SolidColorEffectBar.SolidColorFactory.getInstance(FillStrokeEffectBar.ColorType.Stroke)),
      GradientFill(GradientEffectBar.GradientFactory.getInstance(FillStrokeEffectBar.ColorType.Fill)),
      GradientStroke(GradientEffectBar.GradientFactory.getInstance(FillStrokeEffectBar.ColorType.Stroke)),
      TextColor(TextColorEffectBar.TextColorFactory.getInstance()),
      FontSize(FontSizeEffectBar.FontSizeFactory.getInstance()),
      Blur(BlurEffectBar.BlurFactory.getInstance()),
      DropShadow(DropShadowEffectBar.DropShadowFactory.getInstance()),
      Glow(GlowEffectBar.GlowFactory.getInstance());
      
      /**
       * The createEffectBars loops skip an entry whose factory is null, so such an entry
       * contributes no bars.
       */
      public final Factory factory;
      
      EffectFactoryType(Factory effectFactory)
      {
         factory = effectFactory;
      }
      
      /**
       * Delegates to the factory, which gives the qualified class name that this entry's real
       * effects use.
       */
      public String getEffectASClass()
      {
         return factory.getEffectASClass();
      }
   };
   
   
   /**
    * Types that virtual bars report through getVirtualEffectType. The ordinal is stored in
    * EffectBarInfo under kVirtualEffectType, and the comparator falls back to declaration order.
    * Inserting or reordering constants therefore changes both the shared data and the sort order
    * of bars.
    */
   public enum VirtualEffectType
   {
      Fade,
      FadeIn,
      FadeOut,
      Move,
      Resize,
      Rotate,
      Rotate3D,
      Layout,
      SolidFill,
      GradientFill,
      TextColor,
      FontSize,
      SolidStroke,
      GradientStroke,
      Blur,
      DropShadow,
      InnerShadow,
      Glow,
      InnerGlow
   }
   
   /**
    * Convenience method for creating all the possible effect bars for a
    * given track list entry. Attempt to create bars for all possible effect
    * types based on the given seed effects.
    */
   public static Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> seedEffects)
   {
      // Use a set in case two effect types produce the same bar
      Collection<IEffectBar> result = new HashSet<IEffectBar>();  
      // Factories are asked in enum declaration order, but the HashSet gives the result no defined
      // order and merges bars only as their equals and hashCode allow.
      for (EffectFactoryType factoryType : EffectFactoryType.values())
      {
         Factory factory = factoryType.factory;
         if (factory != null)
            result.addAll(factory.createEffectBars(parentTrack, seedEffects));
      }
      return result;
   }
   
   /**
    * Create effect bars for the given from and to states.
    */
   public static Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, String fromState, String toState, Collection<IEffect> seedEffects)
   {
      // Same loop as the two-argument version, but the state pair is passed on so each factory can
      // build bars for that particular transition.
      Collection<IEffectBar> result = new HashSet<IEffectBar>();
      for (EffectFactoryType factoryType : EffectFactoryType.values())
      {
         Factory factory = factoryType.factory;
         if (factory != null)
            result.addAll(factory.createEffectBars(parentTrack, seedEffects, fromState, toState));
      }
      return result;
   }
   
   /**
    * Search the given set of existing bars for one that matches the given bar.
    * If one doesn't exist then return null.
    * <p>NOTE: not time efficient
    * 
    * @param bar the prototype against which existing bars are compared.
    * @param inCollection the collection to search for a match to the bar.
    * @return an existing bar that matches the bar, or null if none exists.
    */
   public static IEffectBar findEquivalent(IEffectBar bar, Collection<IEffectBar> inCollection)
   {
      // Linear scan that returns the first bar, in the collection's iteration order, for which
      // bar.isEquivalent holds. An empty collection gives null, and each call costs one
      // isEquivalent test per element.
      IEffectBar result = null;
      for (IEffectBar otherBar : inCollection)
      {
         if (bar.isEquivalent(otherBar))
         {
            result = otherBar;
            break;
         }
      }
      return result;
   }

   /**
    * Client must call dispose to avoid memory leaks
    */
   public void dispose()
   {
	  // If this bar is among the selected bars, null is passed to setSelectedEffectBars so a
	  // disposed bar is not left in the selection. endSharing runs last because it uses this bar
	  // as the key in the adapter.
	  if (TimelineModel.getInstance().isSelectedEffectBar(this))
		  TimelineModel.getInstance().setSelectedEffectBars(null);
      // Stop sharing while we still have our id.
      endSharing();
   }
   
   /**
    * Virtual bars, and bars that do not support duration, give 0. With repeats included, duration
    * 500, repeatCount 3 and repeatDelay 100 give 500 + (500 + 100) * 2 = 1700. A repeatCount of 1
    * adds nothing.
    */
   public int getDuration(boolean includeRepeats)
   {
      int result = 0;
      if (supportsDuration() && _effect != null)
      {
         result = _effect.getDuration();
         if (includeRepeats && supportsRepeat())
         {
            int repeatCount = getRepeatCount();
            int repeatDelay = getRepeatDelay();
            int repeatDuration = (result + repeatDelay) * (repeatCount-1);
            result += repeatDuration;
         }
      }
      return result;
   }
   
   /**
    * Goes through setProperty(String, int), so on a virtual bar this first creates the real effect
    * through makeReal.
    */
   public void setDuration(int newDuration)
   {
      if (supportsDuration())
         setProperty("duration", newDuration);
   }
   
   /**
    * Virtual bars report 0, which matches the startDelay default in getPropertyDefault.
    */
   public int getStartDelay()
   {
      int result = 0;
      if (_effect != null)
         result = _effect.getStartDelay();
      return result;
   }
   
   /**
    * There is no support check here, unlike the duration and repeat setters. Setting a start delay
    * on any virtual bar therefore makes it real, unless the value is the default and revirtualize
    * then removes the effect again.
    */
   public void setStartDelay(int newDelay)
   {
      setProperty("startDelay", newDelay);
   }
   
   /**
    * The raw string is parsed as an integer. A missing or non-integer value falls back to 1, so
    * "2.5" reads as 1, and bars without repeat support always give 1.
    */
   public int getRepeatCount()
   {
      int result = 1;
      if (supportsRepeat() && _effect != null)
      {
         try
         {
            result = Integer.parseInt(_effect.getPropertyStringValue("repeatCount"));
         }
         catch (NumberFormatException e)   // includes null case
         {
            result = 1;
         }
      }
      return result;
   }
   
   public void setRepeatCount(int count)
   {
      if (supportsRepeat())
         setProperty("repeatCount", count);
   }
   
   /**
    * Same parsing rules as getRepeatCount, but the fallback and the value for bars without repeat
    * support is 0.
    */
   public int getRepeatDelay()
   {
      int result = 0;
      if (supportsRepeat() && _effect != null)
      {
         try
         {
            result = Integer.parseInt(_effect.getPropertyStringValue("repeatDelay"));
         }
         catch (NumberFormatException e)   // includes null case
         {
            result = 0;
         }
      }
      return result;
   }
   
   public void setRepeatDelay(int delay)
   {
      if (supportsRepeat())
         setProperty("repeatDelay", delay);
   }
   
   /**
    * Builds the whole property map on each call, so it costs as much as getSupportedProperties.
    */
   public boolean isSupportedProperty(String property)
   {
      boolean result = false;
      Map<String, PropertyInfo> supportedProperties = getSupportedProperties();
      if (supportedProperties != null)
         result = supportedProperties.containsKey(property);
      return result;
   }
   
   /**
    * Real effects take their attributes from the MXML metadata while holding the code model's
    * global lock. Virtual bars use the fixed set from getVirtualProperties. Either way, subclass
    * mapped properties are added next, then any easer attributes not already present. The result
    * is never null.
    */
   public Map<String, PropertyInfo> getSupportedProperties()
   {
      Map<String, PropertyInfo> result = null;
      if (_effect != null)
      {
         synchronized(CMFactory.getLockObject())
         {
            result = MXMLProperties.getAttributesForItem(_effect);
         }
      }
      else
      {
         result = getVirtualProperties();
      }
      
      if (result == null)  // defensive
         result = new HashMap<String, PropertyInfo>();
      
      addMappedChildProperties(result);

      addEaserProperties(result);
      
      return result;
   }
   
   public void setProperty(String property, String value)
   {
      // Each write happens inside one edit batch, so makeReal, the property write and a possible
      // revirtualize are grouped together, and endEditBatch always runs in finally.
      IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
      model.beginEditBatch();      
      // The pending pair is set before any model change, so getProperty calls made by listeners
      // during the batch see the new value. It is cleared in finally.
      pendingProperty = property;
      pendingValue = value;
      try
      {
         // Easer properties never call makeReal. On a virtual bar, or on a real effect without an
         // easer component, writing one changes nothing.
         if (_effect == null && !isEaserProperty(property))
            makeReal();
         
         if (_effect != null)
         {
            if (isEaserProperty(property))
            {
               setEaserProperty(property, value);
            }
            else
            {
               // A value equal to its default, such as startDelay "0", is removed instead of
               // written, and revirtualize may then delete the whole effect. A null value for a
               // property with no default is treated the same way. Duration is always written
               // explicitly, even when it matches its default "0".
               String defaultValue = getPropertyDefault(property);
               if (!"duration".equals(property) && ((defaultValue != null && defaultValue.equals(value)) || (defaultValue == null && value == null)))
               {
                  // Either the new value is the default (rather than needlessly writing it out, remove it)
                  // or they're both the default of "null"
                  _effect.setProperty(property, (String)null);
                  
                  // See if we can remove the real effect and just go back to virtual
                  revirtualize();
               }
               else
               {
                  // Property value still actual
                  _effect.setProperty(property, value);
                  
                  // Except in the special case of 0 duration, shouldn't need to do anything.
                  if ("duration".equals(property) && defaultValue != null && defaultValue.equals(value))
                  {
                     // Except in the case of 0 duration, which should probably
                     // revirtualize if it can (but removing the effect shouldn't
                     // result in any live model changes)
                     revirtualize();
                  }
               }
            }            
         }
      }
      catch (ModelEditException e)
      {
         GlobalLog.log("Error setting effect property: " + property, e);
      }
      finally
      {
         model.endEditBatch();
         pendingProperty = null;
         pendingValue = null;
      }
   }
   
   /**
    * Mirrors the String version but compares the value's decimal text with the default, so
    * startDelay 0 becomes "0" and is removed. The value is written to the effect as an Integer.
    * Unlike the String version, a null value cannot occur here.
    */
   public void setProperty(String property, int value)
   {
      IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
      model.beginEditBatch();
      pendingProperty = property;
      // The pending value is decimal text, the same form getProperty returns when it reads the
      // property back from the model.
      pendingValue = Integer.toString(value);
      try
      {
         if (_effect == null && !isEaserProperty(property))
            makeReal();
         
         if (_effect != null)
         {
            if (isEaserProperty(property))
            {
               setEaserProperty(property, Integer.toString(value));
            }
            else
            {
               String defaultValue = getPropertyDefault(property);
               if (!"duration".equals(property) && defaultValue != null && defaultValue.equals(Integer.toString(value)))
               {
                  // Either the new value is the default (rather than needlessly writing it out, remove it)
                  _effect.setProperty(property, (String)null);
                  
                  // See if we can remove the real effect and just go back to virtual
                  revirtualize();
               }
               else
               {
                  // Property value still actual
                  _effect.setProperty(property, Integer.valueOf(value));
                  
                  // Zero is duration's default, so writing duration 0 keeps the property but still
                  // tries revirtualize. The effect is removed only if shouldRevirtualize also
                  // finds an automatic transition bar with start delay 0 and repeat count 1.
                  if ("duration".equals(property) && value == 0)
                  {
                     // Except in the case of 0 duration, which should probably
                     // revirtualize if it can (but removing the effect shouldn't
                     // result in any live model changes)
                     revirtualize();
                  }
               }
            }
         }
      }
      catch (ModelEditException e)
      {
         GlobalLog.log("Error setting effect property: " + property, e);
      }
      finally
      {
         model.endEditBatch();
         pendingProperty = null;
         pendingValue = null;
      }
   }
   
   /**
    * Virtual bars report no stored values at all. On a real effect, easer names are checked on the
    * easer component. A duration with no property item still counts as set when the bar supports
    * duration, since getProperty then reads it from the effect.
    */
   public boolean hasPropertyValue(String property)
   {
      boolean result = false;
      if (_effect != null)
      {
         if (isEaserProperty(property))
         {
            result = hasEaserProperty(property);
         }
         else
         {
            IMXMLProperty propertyItem = _effect.getProperty(property);
            if (propertyItem != null)
            {
               Object propertyValue = propertyItem.getValue();
               result = (propertyValue != null);
            }
            else if ("duration".equals(property))
            {
               result = supportsDuration();
            }
         }
      }
      return result;
   }
   
   /**
    * Values are resolved in this order: the pending value of a write in progress, the effect's
    * string value, the effect's numeric duration for duration, the easer component's value or
    * easer default for easer names, and finally getPropertyDefault. For example, a virtual bar
    * asked for repeatCount gives "1".
    */
   public String getProperty(String property)
   {
      String result = null;
      // Just in case we're within an undo batch and we change the property value
      if (pendingProperty != null && pendingProperty.equals(property))
      {
         result = pendingValue;
      }
      else if (_effect != null)
      {
         result = _effect.getPropertyStringValue(property);
         if (result == null)
         {
            // No string value for duration, so ask the effect for it
            if ("duration".equals(property))
               result = Integer.toString(_effect.getDuration());
            else if (isEaserProperty(property))
               result = getEaserProperty(property);
         }
      }
      
      // If persistent value is null, fall through to default if one exists for the property
      if (result == null)
      {
         result = getPropertyDefault(property);   // Works for startDelay/duration/etc.
      }
      
      return result;
   }
   
   /**
    * A virtual bar has nothing to clear. Duration is reset to its default text rather than
    * removed, while any other property is removed. revirtualize runs in the same batch, and may
    * remove the effect if the remaining values allow it.
    */
   public void clearProperty(String property)
   {
      if (_effect != null)
      {
         IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
         model.beginEditBatch();
         try
         {
            if ("duration".equals(property))
               _effect.setProperty("duration", getPropertyDefault("duration"));
            else
               _effect.setProperty(property, (String)null);
            
            revirtualize();
         }
         catch (ModelEditException e)
         {
            GlobalLog.log("Error clearing effect property: " + property, e);
         }
         finally
         {
            model.endEditBatch();
         }
      }
   }
   
   /**
    * Only the four timing keys have defaults: startDelay, duration and repeatDelay give "0", and
    * repeatCount gives "1". Any other name, or null, gives null. Being public and non-final, this
    * is the hook subclasses can override to add defaults that setProperty, getProperty and
    * clearProperty then honour.
    */
   public String getPropertyDefault(String property)
   {
      String result = null;
      if (property != null)
      {
         if (property.equals(EffectBarInfo.kStartDelay))
            result = Integer.toString(0);
         
         else if (property.equals(EffectBarInfo.kDuration))
            result = Integer.toString(0);
         
         else if (property.equals(EffectBarInfo.kRepeatCount))
            result = Integer.toString(1);
         
         else if (property.equals(EffectBarInfo.kRepeatDelay))
            result = Integer.toString(0);
      }
      return result;
   }
   
   /**
    * Gives the class of the component stored as the effect's easer property. A virtual bar, or an
    * effect with no easer property or an empty one, gives null. The cast expects the easer value
    * to be a component instance.
    */
   public String getEaserClassName()
   {
      String result = null;
      if (_effect != null)
      {
         IMXMLProperty easerProperty = _effect.getProperty("easer");
         if (easerProperty != null)
         {
            IComponentInstance easerItem = (IComponentInstance)easerProperty.getValue();
            if (easerItem != null)
               result = easerItem.getAsClass();
         }
      }
      return result;
   }
   
   /**
    * A non-empty class name whose namespace tag resolves makes the bar real if needed, writes a
    * new easer component and seeds its defaults. A null or empty name removes the easer property
    * from a real effect. A name with no resolvable tag leaves everything unchanged.
    */
   public void setEaser(String easerClassName)
   {
      IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
      model.beginEditBatch();
      try
      {
         if (easerClassName != null && easerClassName.length() > 0)
         {
            XMLName easerXMLName = getXMLNameForClass(easerClassName);
            if (easerXMLName != null && easerXMLName.getName() != null)
            {
               if (_effect == null)
                  makeReal();
               
               if (_effect != null)
               {
                  // The new easer item is created as the value of the effect's easer property, and
                  // its defaults are filled in the same batch so the first visible state already
                  // has them.
                  IMXMLItem newEaser = _effect.newPropertyValue("easer", easerXMLName, 0);
                  fillDefaultEaserValues(newEaser, easerClassName);
               }
            }
         }
         else if (_effect != null)
         {
            IMXMLProperty easerProperty = _effect.getProperty("easer");
            if (easerProperty != null)
               easerProperty.remove();
         }
      }
      catch (ModelEditException e)
      {
         GlobalLog.log("Error setting easer", e);
      }
      finally
      {
         model.endEditBatch();
      }
   }
   
   public IEffect getEffect()
   {
      return _effect;
   }
   
   /**
    * The cached info object is refreshed in place and returned, so every caller shares and sees
    * the same map. Duration is reported without repeats. Repeat entries are written only for bars
    * that support repeat; for other bars the EffectBarInfo getters fall back to 1 and 0.
    */
   public EffectBarInfo getEffectBarInfo()
   {
      _effectBarInfo.put(EffectBarInfo.kDuration, getDuration(false));
      _effectBarInfo.put(EffectBarInfo.kStartDelay, getStartDelay());
      
      if (supportsRepeat())
      {
         _effectBarInfo.put(EffectBarInfo.kRepeatCount, getRepeatCount());
         _effectBarInfo.put(EffectBarInfo.kRepeatDelay, getRepeatDelay());
      }
      
      return _effectBarInfo;
   }
   
   public IMXMLItem getTarget()
   {
      return _target;
   }
   
   /**
    * A bar is virtual exactly when no effect item backs it; makeReal, remove and revirtualize move
    * it between the two modes.
    */
   public boolean isVirtual()
   {
      if (_effect == null)
         return true;
      return false;
   }

   /**
    * An automatic bar stays automatic. A manual bar qualifies only when the subclass's
    * effectNeeded says the current model calls for this effect.
    */
   public boolean canMakeAutomatic()
   {
      boolean result = false;
      if (isAutomatic())
      {
         result = true;    // Today leave it in automatic mode
      }
      else
      {
         // It may be feasible that there's an automatic bar in a parent transition even if it doesn't show up.
         // Also, this might be two possible automatics from the context menu. Both are currently manual and neither are showing.
         // Selecting one of the items should allow the other to be made automatic.
         // TODO: Iterator through existing automatics and call this method with that list.
         if (effectNeeded())
            result = true;
      }
      
      return result;
   }
   
   /**
    * Same test as the no-argument version. While effectNeeded runs, the flag makes
    * getSiblingsOfSameType leave out the selected bars, so a selected bar being rebuilt does not
    * count as an existing sibling. The flag is reset in finally so later sibling queries see every
    * sibling again.
    */
   public boolean canMakeAutomatic(Collection<IEffectBar> otherAutomaticBars)
   {
      boolean result = false;
      if (isAutomatic())
      {
         result = true;    // Today leave it in automatic mode
      }
      else
      {
         // Just in case we're not on another automatic, ignore selected siblings
         // in case they're the automatic for which we're rebuilding the new automatic.
         ignoreSelectedSiblings = true;
         try
         {
            if (effectNeeded())
            {
               result = true;
            }
         }
         finally
         {
            ignoreSelectedSiblings = false;
         }
      }
      
      return result;
   }
   
   /**
    * A bar belongs to a transition when its track has a transition list entry. getFromState,
    * getToState, getStateDeltaModel, shouldRevirtualize and revirtualizeTransition all branch on
    * this test.
    */
   public boolean isTransitionEffect()
   {
      if (_parentTrack.getTransitionListEntry() != null)
         return true;
      return false;
   }
   
   /**
    * A bar belongs to an action sequence when its track has an action-sequence list entry. update
    * then builds non-automatic info for it, and getOrCreateParentEffect searches under the
    * sequence root.
    */
   public boolean isActionSequenceEffect()
   {
      if (_parentTrack.getActionSequenceListEntry() != null)
         return true;
      return false;
   }
   
   /**
    * Outside a transition, for example on an action-sequence bar, both state getters give null.
    */
   public String getFromState()
   {
      String result = null;
      if (isTransitionEffect())
         result = _parentTrack.getTransitionListEntry().getFromState();
      return result;
   }
   
   public String getToState()
   {
      String result = null;
      if (isTransitionEffect())
         result = _parentTrack.getTransitionListEntry().getToState();
      return result;
   }
   
   /**
    * A real bar matches only a bar that wraps the very same effect item. Two virtual bars match
    * only when both are automatic, target the same item by identity and report the same virtual
    * type. A virtual manual bar matches nothing, and a virtual bar never matches a real one.
    */
   public boolean isEquivalent(IEffectBar other)
   {
      boolean result = false;
      
      // All concrete bars are EffectBars, so they can be compared in a generic
      // fashion (with help from getVirtualEffectType()).
      if (other instanceof EffectBar)
      {
         EffectBar otherBar = (EffectBar)other;
         
         if (isVirtual())
         {
            if (otherBar.isVirtual())
            {
               // Two automatic virtual bars match when they have the same
               // target and the same virtual effect type.
               if (isAutomatic() && otherBar.isAutomatic())
               {
                  result = (_target == otherBar._target) && 
                  (getVirtualEffectType() == otherBar.getVirtualEffectType());
               }
            }
         }
         else
         {
            result = (_effect == otherBar._effect);
         }
      }
      return result;
   }
   
   /**
    * A bar that is not allowed, or that is automatic but no longer needed, is torn down and the
    * method returns without rebuilding its info. Otherwise the info is rebuilt from the bar's
    * current mode and the sharing interface is told that the bar changed.
    */
   public void update()
   {
		// Before updating, see if we really should be here.
		if (!effectAllowed() || (isAutomatic() && !effectNeeded()))
	    {
		   // Only a real effect in a transition is handed to EffectStash for its from/to pair
		   // before removal. Virtual bars and action-sequence bars skip that step.
		   if(_effect != null && isTransitionEffect()){
		    	String fromState = getFromState();
		    	String toState = getToState();
		    	EffectStash es = EffectStash.getInstance(fromState, toState);
		    	if(es != null)
		    		es.stashEffect(this);
		    }
		   // Remove the effect within a supplemental undo transaction.
	        ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Remove effect for model change");
	        
	        // The end call sits in finally, so the supplemental undo transaction is closed even if
	        // remove throws.
	        try
	        {
	           remove();
	        }
	        finally
	        {
	        	ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
	        }
		    return;
	    }
      	
		// Action-sequence bars are always recorded as non-automatic, even when _effect is null;
		// the info then takes its model from the target. Virtual bars record their type and are
		// flagged automatic. Other real bars record what isAutomatic returns.
		if (isActionSequenceEffect())
		{
			 _effectBarInfo = new EffectBarInfo(_target, _effect, getFriendlyName(false), false, supportsDuration(), supportsRepeat(), getEditorID());
		}
		else if (isVirtual() && getVirtualEffectType() != null)	// Two conditions just in case - but shouldn't differ unless model error
		{
		     _effectBarInfo = new EffectBarInfo(_target, getVirtualEffectType(), getFriendlyName(false), true, supportsDuration(), supportsRepeat(), getEditorID());
		}
		else
		{
			 _effectBarInfo = new EffectBarInfo(_target, _effect, getFriendlyName(false), isAutomatic(), supportsDuration(), supportsRepeat(), getEditorID());
		}
		
		if (shouldShare())
		   TimelineModelInterface.getInstance().effectBarChanged(sharingAdapter.getId(this));
	}
   
   /**
    * Only a real bar with an available model does anything. The effect is deleted from the model
    * only if its design model still contains it. Track unregistration, clearing _effect, the track
    * update and the delete notification happen in either case, leaving the bar virtual but still
    * registered for sharing.
    */
   public void remove()
   {
      IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
      if (_effect != null && model != null)
      {
         if (_effect.getDesignModel().contains(_effect))
         {
            model.beginEditBatch();
            try
            {
               removeEffectNow(_effect);
            }
            catch (ModelEditException e) 
            {
               GlobalLog.log("Error removing effect", e);
            }
            finally
            {
               model.endEditBatch();
            }
         }
         // unregisterOldEffect reads _effect, so it must run before the field is cleared.
         unregisterOldEffect();
         _effect = null;    // Presumably drastic change to the model.
         
         // Update its parent, since an effect was removed
         updateParentTrack();
         
         // The bar is still registered with the sharing adapter, so getId gives the same id the
         // interface already knows.
         if (shouldShare())
            TimelineModelInterface.getInstance().effectBarDeleted(sharingAdapter.getId(this));

      }
   }
   
   public ITrackListEntry getParentTrackListEntry()
   {
      return _parentTrack;
   }
   
   public ITransition getTransition()
   {
      return _parentTrack.getTransition();
   }
   
   public IEffect getActionSequenceRoot()
   {
	   return _parentTrack.getActionSequenceRoot();
   }

   /**
    * A map of display data for the timeline interface, keyed by the k constants, holding boxed
    * Integers, Booleans and Strings. Most getters cast directly, so they need their keys to be
    * present. The repeat getters instead fall back to defaults when their keys are absent.
    */
   public static class EffectBarInfo extends com.adobe.thermo.timeline.TimelineModel.EffectBarInfo
   {
      private static final long serialVersionUID = 1L;
      
      public static final String kStartDelay = "startDelay";
      public static final String kDuration = "duration";
      public static final String kRepeatCount = "repeatCount";
      public static final String kRepeatDelay = "repeatDelay";
      
      public static final String kFriendlyName = "friendlyName";
      public static final String kIsAutomatic = "isAutomatic";
      public static final String kIsVirtual = "isVirtual";
      public static final String kVirtualEffectType = "virtualEffectType";
      public static final String kEditorID = "editorID";
      
      public static final String kModelID = "modelID";
      public static final String kEffectID = "effectID";
      public static final String kTargetID = "targetID";
      public static final String kSupportsDuration = "supportsDuration";
      public static final String kSupportsRepeat = "supportsRepeat";
      
      public EffectBarInfo(IMXMLItem target, IMXMLItem effect, String friendlyName, boolean isAutomatic, boolean supportsDuration, boolean supportsRepeat, String editorID)
      {
         // Real bars take the model from the effect, others from the target. The target must be
         // non-null either way, because setTarget reads its model.
         IMXMLModel model = (effect != null) ? effect.getModel() : target.getModel();
         String modelID = SharedModelManager.getInstance().findModelId(model);
         put(kModelID, modelID);
         put(kEditorID, editorID);
         
         if (effect != null)
         {
            // The effect's sharing id is computed against the same model that gave modelID, so
            // both ids refer to one model.
            String effectID = UIModel.getInstance().mxmlItemToSharingId(effect, model);
            put(kEffectID, effectID);
         }
         
         setCommonProperties(friendlyName, false, isAutomatic, supportsDuration, supportsRepeat);
         setTarget(target);
      }
      
      public EffectBarInfo(IMXMLItem target, VirtualEffectType type, String friendlyName, boolean isAutomatic, boolean supportsDuration, boolean supportsRepeat, String editorID)
      {
         // Virtual info stores the type's ordinal, or -1 for a null type. It carries no model id
         // or effect id, unlike the real-effect constructor.
         put(kVirtualEffectType, type != null ? type.ordinal() : -1);
         put(kEditorID, editorID);
         
         setCommonProperties(friendlyName, true, isAutomatic, supportsDuration, supportsRepeat);
         setTarget(target);
      }
      
      public boolean supportsDuration()
      {
         return (Boolean)get(kSupportsDuration);
      }

      public int getStartDelay()
      {
         // kStartDelay and kDuration are only filled in by EffectBar.getEffectBarInfo, so these
         // two getters rely on that call having happened on this map.
         return (Integer)get(kStartDelay);
      }
      
      public int getDuration()
      {
         return (Integer)get(kDuration);
      }
      
      public boolean supportsRepeat()
      {
         return (Boolean)get(kSupportsRepeat);
      }
      
      public int getRepeatDelay()
      {
         // Falls back to 0 when the key is absent, which is the case for bars that do not support
         // repeat.
         int result = 0;
         if (containsKey(kRepeatDelay))
            result = (Integer)get(kRepeatDelay);
         return result;
      }
      
      public int getRepeatCount()
      {
         // Falls back to 1 when the key is absent, so such bars report a single play.
         int result = 1;
         if (containsKey(kRepeatCount))
            result = (Integer)get(kRepeatCount);
         return result;
      }

      public String getFriendlyName()
      {
         return (String)get(kFriendlyName);
      }
      
      public boolean getIsAutomatic()
      {
         return (Boolean)get(kIsAutomatic);
      }

      public boolean getIsVirtual()
      {
         return (Boolean)get(kIsVirtual);
      }
      
      public String getEditorID()
      {
         return (String)get(kEditorID);
      }
      
      private void setCommonProperties(String friendlyName, boolean isVirtual, boolean isAutomatic, boolean supportsDuration, boolean supportsRepeat)
      {
         // Put common attributes
         put(kFriendlyName, friendlyName);
         // The virtual flag is fixed by whichever constructor ran, not chosen by the bar's caller.
         put(kIsVirtual, isVirtual);
         put(kIsAutomatic, isAutomatic);
         put(kSupportsDuration, supportsDuration);
         put(kSupportsRepeat, supportsRepeat);
      }
      
      private void setTarget(IMXMLItem target)
      {
         // The target's sharing id is computed against the target's own model, which for a real
         // bar can differ from the model used for modelID.
         IMXMLModel model = target.getModel();
         String targetID = UIModel.getInstance().mxmlItemToSharingId(target, model);
         put(kTargetID, targetID);
      }
   };

   /** Return the AS class of the effect. */
   protected abstract String getEffectASClass();
   
   /** Return the virtual type of the effect bar if there is one. Otherwise return null. */
   protected abstract VirtualEffectType getVirtualEffectType();

   /** Determine whether an effect is needed. */
   protected abstract boolean effectNeeded();
   
   /** Add styles, etc. */
   protected abstract void addMappedChildProperties(Map<String, PropertyInfo> properties);

   /** 
    * Create a new EffectBar for an existing effect in the model 
    */
   protected EffectBar(ITrackListEntry parent, IEffect effect)
   {
      // Builds a bar around an existing effect. The target is the base item of the track's target,
      // which is why isEquivalent and findParentTrack compare base items by identity.
      // initEffectBarInfo calls overridable methods from this constructor, before subclass
      // constructor bodies have run.
      _parentTrack = parent;
      _target = StatefulMXMLModelFactory.getBaseItem(parent.getTarget());
      _effect = effect;
      initEffectBarInfo(false);
      beginSharing();
   }
   
   /**
    * Create a new EffectBar for a virtual effect.
    */
   protected EffectBar(ITrackListEntry parent, String fromState, String toState)
   {
      // Builds a virtual bar. The states are used only by the assertion, which runs when
      // assertions are enabled; it fails for a track outside any transition, because getFromState
      // then gives null.
      _parentTrack = parent;
      _target = StatefulMXMLModelFactory.getBaseItem(parent.getTarget());
      initEffectBarInfo(true);
      beginSharing();
      assert fromState.equals(getFromState()) && toState.equals(getToState());
   }
   
   /**
    * Real bars are flagged automatic here only when they are in a transition and isAutomatic
    * agrees. update later records isAutomatic alone for real bars outside action sequences.
    */
   protected void initEffectBarInfo(boolean virtual)
   {
      if (virtual)
      {
         _effectBarInfo = new EffectBarInfo(_target, getVirtualEffectType(), getFriendlyName(false), true, supportsDuration(), supportsRepeat(), getEditorID());
      }
      else
      {
         _effectBarInfo = new EffectBarInfo(_target, _effect, getFriendlyName(false), isTransitionEffect() && isAutomatic(), supportsDuration(), supportsRepeat(), getEditorID());
      }
   }
   
   protected XMLName getEffectXMLName()
   {
      // The tag is resolved through the current model's namespace helper on each call.
      return getXMLNameForClass(getEffectASClass());
   }
   
   /**
    * Gives null for bars outside a transition and for bars without a target.
    */
   protected StateDeltaModel getStateDeltaModel()
   {
      StateDeltaModel result = null;
      
      // Only transition effects have a delta model.
      if (_target != null && isTransitionEffect())
      {
         result = TimelineModel.getInstance().getDeltaModel(_target.getModel());
      }
      
      return result;
   }
   
   /**
    * Find or create the effect under which a new effect for this bar is added.
    */
   protected IEffect getOrCreateParentEffect(IEffect effect) throws ModelEditException
   {
      // Chooses where makeReal hangs a new effect. The choices are the parent of an existing
      // effect, an effect already targeting this item under the action-sequence root or the
      // transition root, or a new Parallel root when the transition has no effect yet. A bar in
      // neither a transition nor an action sequence gets null.
      INamespaceHelper namespaceHelper = UIModel.getInstance().getCurrentMXMLModel().getNamespaceHelper();
      XMLName parallelName = namespaceHelper.getTagForClass("mx.effects.Parallel");
      IEffect result = null;
      // The target id is fetched before any branch, so the item has an id even when the parent
      // comes from an existing effect.
      String targetID = getOrCreateTargetID();
      
      if (effect != null)
      {
         // Find where to hook the new effect.
         result = effect.getParentEffect();
      }
      else if (isActionSequenceEffect())
      {
         IEffect sequenceRoot = _parentTrack.getActionSequenceRoot();

         IEffect targetEffect = EffectBar.findEffectForTarget(sequenceRoot, targetID);
         result = getOrCreateParentEffect(sequenceRoot, targetEffect);
      }
      else if (isTransitionEffect())
      {
         ITransition transition = _parentTrack.getTransition();
         
         // Find where to hook the new effect. The transition might not have an effect yet.
         IEffect transEffect = transition.getEffect();
         if (transEffect == null)
         {
            // A transition without an effect gets a fresh Parallel as its root, which is returned
            // as the parent directly without searching for a target effect.
            transEffect = transition.newEffect(parallelName);
            result = transEffect;
         }
         else
         {
            // If some effect under the root already targets this item, the new effect goes under
            // it. A single non-parallel effect is first wrapped in a Parallel.
            IEffect targetEffect = EffectBar.findEffectForTarget(transEffect, targetID);
            result = getOrCreateParentEffect(transEffect, targetEffect);
         }
      }
      
      return result;
   }
   
   protected static XMLName getXMLNameForClass(String qualifiedClassName)
   {
      INamespaceHelper namespaceHelper = UIModel.getInstance().getCurrentMXMLModel().getNamespaceHelper();
      return namespaceHelper.getTagForClass(qualifiedClassName);
   }
   
   /**
    * Depth-first search that compares targetID with each effect's getTarget(true) and descends
    * only into parallel effects. It returns the first hit in child order. targetID must be
    * non-null.
    */
   protected static IEffect findEffectForTarget(IEffect rootEffect, String targetID)
   {
      IEffect result = null;
      
      if (targetID.equals(rootEffect.getTarget(true)))
      {
         result = rootEffect;
      }
      else if (rootEffect.isParallel())
      {
         List<IEffect> childEffects = rootEffect.getChildEffects();
         for (IEffect effect : childEffects)
         {
            result = findEffectForTarget(effect, targetID);
            if (result != null)
               break;
         }
      }
      // else (not parallel and doesn't match) then we just return null
            
      return result;
   }

   /**
    * Creates a Parallel at the target effect's position and moves the effect into its children.
    * The effect's target is then copied to the Parallel and removed from the child, so the child
    * inherits it. The target must be read before the child's target property is removed.
    */
   protected static IEffect makeParallelAroundEffect(IBaseMXMLModel model, IEffect targetEffect) throws ModelEditException
   {
      // Wrap the target effect in a new parallel that takes over its target.
      INamespaceHelper namespaceHelper = UIModel.getInstance().getCurrentMXMLModel().getNamespaceHelper();
      XMLName parallelName = namespaceHelper.getTagForClass("mx.effects.Parallel");
      IEffect newParallel;
      newParallel = (IEffect)model.newComponentInstance(parallelName, 2, targetEffect.getPosition(1));
      IArray childArray = newParallel.getArrayAccessor("children");
      childArray.makeInsertionPosition();
      model.moveSelection(new DesignModelSelection(targetEffect), null, childArray.getInsertionPosition(2));
      newParallel.setTarget(targetEffect.getTarget(false));
      targetEffect.getProperty("target").remove();
      return newParallel;
   }
   
   /**
    * A null target effect means nothing targets the item yet, so the root itself is the parent. An
    * existing parallel is reused directly.
    */
   private IEffect getOrCreateParentEffect(IEffect root, IEffect targetEffect) throws ModelEditException
   {
      IEffect result = null;
      
      if (targetEffect == null)
      {
         result = root;
      }
      else if (targetEffect.isParallel())
      {
         result = targetEffect;
      }
      else
      {
         // Make a parallel around the target effect
         assert(targetEffect != _effect);
         
         result = makeParallelAroundEffect(_target.getModel(), targetEffect);
      }
      
      return result;
   }
   
  protected void makeReal()
   {
      // Does nothing for real bars. If the effect cannot be created, or the edit throws, the bar
      // stays virtual and the error is only logged.
      if (isVirtual())
      {
         IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
         model.beginEditBatch();
         try
         {
            // _effect is null at this point, so the parent always comes from the action-sequence
            // or transition branch.
            IEffect parentEffect = getOrCreateParentEffect(_effect);
            if (parentEffect != null)
            {
               // When the parent already targets this item, the new effect gets no explicit
               // position and no target of its own, so it inherits the parent's target. Otherwise
               // it goes at the track's insertion position with a binding target of the form {id}.
               String targetID = getOrCreateTargetID();
               IDesignModel.IModelPosition insertionPosition = 
                  parentEffect.hasTarget(targetID) ? 
                     null : _parentTrack.getTrackEffectInsertionPosition();
               IEffect newEffect = parentEffect.newChildEffect(getEffectXMLName(), insertionPosition);
               if (newEffect != null)
               {
                  // Unless the parent already targets the item, target it
                  // through a binding expression.
                  if (!parentEffect.hasTarget(targetID))
                     newEffect.setTarget("{" + targetID + "}");
                  // Defaults are filled and the track is told of the new child before _effect is
                  // assigned. If newChildEffect gives null, _effect stays null.
                  fillDefaultValues(newEffect);

                  registerNewEffect(newEffect);
               }
               
               // Done with operations that need the old virtual version.
               _effect = newEffect;
            }
         }
         catch (ModelEditException e)
         {
            GlobalLog.log("Error creating effect", e);
         }
         finally
         {
            model.endEditBatch();
         }
      }
   }
  
  /**
   * Return the ID of the target item.
   * @throws ModelEditException 
   */
  protected String getOrCreateTargetID() throws ModelEditException
  {
     // Called before any binding text or target search, so whatever id TransitionUtils assigns to
     // the item is in place first.
     return TransitionUtils.getItemID(_target);
  }
  
   /**
    * Subclasses can return false so that update removes this bar's effect and stops rebuilding its
    * info.
    */
   protected boolean effectAllowed()
   {
      return true;
   }
   
	/**
	 * Only automatic, real transition bars qualify, and only when every timing value is at its
	 * default: duration missing, empty or exactly the text "0", start delay 0 and repeat count 1.
	 * The duration test is a string compare, so "00" does not count.
	 */
	protected boolean shouldRevirtualize()
	{
		boolean result = false;
		
		// Don't suppress effects in action sequences - they won't start unless told to!
		if (isTransitionEffect() && !isVirtual() && isAutomatic())
		{
			String durationString = _effect.getPropertyStringValue(EffectBarInfo.kDuration);
   		
			result = (durationString == null || durationString.length() == 0 || durationString.equals("0")) &&
						getStartDelay() == 0 && getRepeatCount() == 1;
		}
		
		return result;
	}
   
   /**
    * When shouldRevirtualize allows, the effect is removed in one edit batch and the bar returns
    * to virtual. unregisterOldEffect must run before the removal and before _effect is cleared,
    * because it reads _effect.
    */
   protected void revirtualize()
   {
	   if (shouldRevirtualize())
		{
			// The parent is read before the effect is removed, so the emptied parent can be
			// examined afterwards.
			IEffect parentEffect = _effect.getParentEffect();
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			model.beginEditBatch();

			try
			{
				IEffect rootEffect = _effect.getParentEffect();
				if (rootEffect != null)
            {
               while (rootEffect.getParentEffect() != null)
			   {
                  rootEffect = rootEffect.getParentEffect();
			   }
            }

				unregisterOldEffect();
				
				_effect.remove();

			   // An emptied parent is removed only when it is nested inside another effect and is
			   // not the direct effect of a transition. A transition's root effect is left for
			   // revirtualizeTransition.
			   if (parentEffect != null)
               {
                  // If the parallel isn't hooked to a transition and is left empty, then remove it; it's just clutter.
                  ITransitionInstance transition = parentEffect.getParentTransition();
                  IEffect grandparent = parentEffect.getParentEffect();
                  if (transition == null && grandparent != null)
                  {
                     if (parentEffect.getChildEffects() == null || parentEffect.getChildEffects().isEmpty())
                        parentEffect.remove();
                  }
               }

				// Runs after the child removal, so it sees the transition's root with this effect
				// already gone.
				revirtualizeTransition();
				
				_effect = null;    // Presumably drastic change to the model.
			}
			catch (ModelEditException e)
			{
				GlobalLog.log("Error creating effect", e);
			}
			finally
			{
				model.endEditBatch();
			}
		}
   }
   
	/**
	 * Outside a transition this does nothing. Inside one, the whole transition component is
	 * removed when it has no root effect, or when its root is a composite with no children. A
	 * non-composite root keeps the transition.
	 */
	protected void revirtualizeTransition()
	{
		if (isTransitionEffect())
		{
			ITransition transition = getTransition();
			ITransitionInstance transitionComponent = transition.getComponentInstance();
			if (transitionComponent != null)
			{
				IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
				model.beginEditBatch();
				try
				{
					IEffect rootEffect = transitionComponent.getEffect();
					// Remove the transition if it has no effect or only an empty composite
					if (rootEffect == null ||
                        	     (rootEffect.isComposite() && 
  	                            (rootEffect.getChildEffects() == null || rootEffect.getChildEffects().isEmpty())))
						transitionComponent.remove();
				}
				catch (ModelEditException e)
				{
					GlobalLog.log("Error virtualizing transition", e);
				}
				finally
				{
					model.endEditBatch();
				}
			}
		}
	}
	
    /**
     * New real effects start at zero duration when the bar supports duration, so they add no time
     * until edited. Zero duration also leaves an automatic transition effect eligible for
     * revirtualize. Subclasses can extend this for their own values.
     */
    protected void fillDefaultValues(IEffect newRealEffect) throws ModelEditException
    {
       // Start with a zero duration
       if (supportsDuration())
          newRealEffect.setDuration(0);
    }
    
    /**
     * Only the Linear easer is seeded, with both fractions at 0.25. That differs from the "0"
     * fallback getDefaultEaserProperty gives for Linear. Other easer classes, and items that are
     * not property holders, are left as created.
     */
    protected void fillDefaultEaserValues(IMXMLItem newEaser, String easerClassName) throws ModelEditException
    {
       if (newEaser instanceof IPropertyHolder)
       {
          if ("spark.effects.easing.Linear".equals(easerClassName))
          {
             ((IPropertyHolder)newEaser).setProperty("easeInFraction", Double.valueOf(0.25));
             ((IPropertyHolder)newEaser).setProperty("easeOutFraction", Double.valueOf(0.25));
          }
       }
    }

   /**
    * The parent is read before the effect is removed. A parent left with no children is removed
    * only when it is nested in another effect and not a transition's direct effect.
    * revirtualizeTransition then decides whether the transition itself goes.
    */
   protected void removeEffectNow(IEffect effect) throws ModelEditException
   {
      IEffect effectParent = effect.getParentEffect();
      effect.remove();
      
      // If the parallel isn't hooked to a transition and is left empty, then remove it; it's just clutter.
      if (effectParent != null)
      {
         ITransitionInstance transition = effectParent.getParentTransition();
         IEffect grandparent = effectParent.getParentEffect();
         if (transition == null && grandparent != null)
         {
            List<IEffect> siblings = effectParent.getChildEffects();
            if (siblings == null || siblings.isEmpty())
               effectParent.remove();
         }
      }

      revirtualizeTransition();
   }
   
   /**
    * True when any other bar of exactly this class on the same track is automatic. A null sibling
    * collection means there are none.
    */
   protected boolean hasAutomaticSibling()
   {
      boolean result = false;
      Collection<IEffectBar> siblings = getSiblingsOfSameType();
      
      if (siblings != null)
      {
         for (IEffectBar sibling : siblings)
         {
            if (sibling.isAutomatic())
            {
               result = true;
               break;
            }
         }
      }
      
      return result;
   }
   
   /**
    * Same scan as hasAutomaticSibling, looking for a non-automatic sibling instead.
    */
   protected boolean hasManualSibling()
   {
      boolean result = false;
      Collection<IEffectBar> siblings = getSiblingsOfSameType();
      
      if (siblings != null)
      {
         for (IEffectBar sibling : siblings)
         {
            if (!sibling.isAutomatic())
            {
               result = true;
               break;
            }
         }
      }
      
      return result;
   }
   
   /**
    * Collects other bars on the same track whose runtime class has the same canonical name, so
    * subclasses of a bar type count as different types. It gives null rather than an empty set
    * when none match, including for a class with no canonical name. When selected bars are
    * removed, the set can end up empty.
    */
   protected Collection<IEffectBar> getSiblingsOfSameType()
   {
      // Start out with no set in case there are no siblings of the same type
      Set<IEffectBar> result = null;
      String className = this.getClass().getCanonicalName();
      Collection<IEffectBar> siblings = _parentTrack.getEffectBars();
      if (className != null && siblings != null)
      {
         for (IEffectBar sibling : siblings)
         {
            if (sibling != this)
            {
               String siblingClassName = sibling.getClass().getCanonicalName();
               if (className.equals(siblingClassName))
               {
                  if (result == null)
                     result = new HashSet<IEffectBar>();
                  result.add(sibling);
               }
            }
         }
      }
      
      if (result != null && !result.isEmpty())
      {
         // Optionally leave out the selected bars.
         if (ignoreSelectedSiblings)
         {
            Collection<IEffectBar> selectedBars = TimelineModel.getInstance().getSelectedEffectBars();
            if (selectedBars != null)
               result.removeAll(selectedBars);
         }
      }
      return result;
   }
   
   /**
    * Walks up from the target's parent. An ancestor counts as managed if the model says it is a
    * managed layout container. It also counts if its layout in the from or to state is an item
    * other than BasicLayout, or text other than "absolute". A missing layout in both states moves
    * the walk to the next ancestor.
    */
   protected static boolean isManagedLayoutTarget (IBaseMXMLItem target, String fromState, String toState)
   {
      boolean result = false;
      if (target != null)
      {
         IBaseMXMLItem parent = target.getParent();
         while (!result && parent != null)
         {
            if (ModelUtils.isManagedLayoutContainer(parent))
            {
               result = true;
            }
            else
            {
               // Otherwise check the parent's layout in the from and to states;
               // anything other than BasicLayout or absolute counts as managed.
               String fromStatePropertyName = InlineStatesEncoder.getStateSpecificPropertyName("layout", fromState);
               String toStatePropertyName = InlineStatesEncoder.getStateSpecificPropertyName("layout", toState);
               IMXMLProperty fromProperty = parent.getChildProperty(fromStatePropertyName);
               IMXMLProperty toProperty = parent.getChildProperty(toStatePropertyName);
               if (fromProperty != null)
               {
                  Object fromVal = fromProperty.getValue();
                  if (fromVal instanceof IMXMLItem)
                  {
                     result = !((IMXMLItem)fromVal).isInstanceOf("spark.layouts.BasicLayout");
                  }
                  else
                  {
                     String fromStringVal = fromProperty.getStringValue();
                     result = (fromStringVal != null && !fromStringVal.equals("absolute"));
                  }
               }
               if (!result && toProperty != null)
               {
                  Object toVal = toProperty.getValue();
                  if (toVal instanceof IMXMLItem)
                  {
                     result = !((IMXMLItem)toVal).isInstanceOf("spark.layouts.BasicLayout");
                  }
                  else
                  {
                     String toStringVal = toProperty.getStringValue();
                     result = (toStringVal != null && !toStringVal.equals("absolute"));
                  }
               }
            }
            
            parent = parent.getParent();
         }
      }
      
      return result;
   }
   
   /**
    * Gives the first track whose base target is the very same object as target, or null if none
    * matches.
    */
   protected static ITrackListEntry findParentTrack(ITransitionListEntry transition, IBaseMXMLItem target)
   {
      ITrackListEntry result = null;
      Collection<ITrackListEntry> tracks = transition.getTracks();
      for (ITrackListEntry track : tracks)
      {
         // Use == instead of .equals because it's a sub-class reference to a component we stashed.
         // Using .equals is too lenient and will pick the wrong sub component.
         if (target == StatefulMXMLModelFactory.getBaseItem(track.getTarget()))
         {
            result = track;
            break;
         }
      }
      return result;
   }   
   
   /**
    * Base for the per-type factories listed in EffectFactoryType. Subclasses decide which bars
    * exist for a track and its seed effects, with or without a state pair.
    */
   protected static abstract class Factory implements IEffectBarFactory
   {
      /** Return the AS class of the virtual effect */
      public abstract String getEffectASClass();

      /** Return a collection of IEffectBars for a batch of track targets. */
      public abstract Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> seedEffects);

      public abstract Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> seedEffects, String fromState, String toState);

      /** Return true if the context menu for creation should prompt the user. */
      public boolean promptUser()
      {
         return true;
      }
      
      /** Clear any cached user data. */
      public void clearUserData()
      {
      }
      
      /** Legal effect targets, excluding design layers. */
      public boolean isLegalEffectTarget(IMXMLItem item)
      {
         // Design layers are refused even when the general effect-target test accepts them.
         boolean result = Effect.isLegalEffectTarget(item);
         if (result)
         {
            // Refuse to even context menu on layers
            if (item instanceof IDesignLayer)
            {
               result = false;
            }
         }
         return result;
      }
      
      /** Call after creating a collection of track targets so that if they're
       * needed for creation, they can be cached. */
      public void preCreateEffectBars(Collection<IBaseMXMLItem> trackTargets)
      {
      }

      // If the factory creates heterogeneous subtypes, they should all go through this method so
      // they get batched into one parallel.
      protected IEffect createEffect(ITrackListEntry parentTrack, String effectClass)
      {
         // With no track effect, the new effect becomes the track effect itself. With a single
         // non-parallel track effect, the track is asked for a parallel and the new effect goes
         // inside it as a child. An existing parallel is used directly. Gives null when there is
         // no model or the edit fails.
         IEffect result = null;
         IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
         if (model != null)
         {
            model.beginEditBatch();

            try
            {
               IEffect trackEffect = parentTrack.getTrackEffect();
               if (trackEffect == null)
               {
                  result = parentTrack.newTrackEffect(effectClass);
               }
               else if (!trackEffect.isParallel())
               {
                  trackEffect = parentTrack.newTrackParallel();
               }
               
               // Second chance if we just made the parallel (or if we have one but it's for another xml type)
               if (result == null)
               {
                  if (trackEffect != null && trackEffect.isParallel())
                  {
                     result = trackEffect.newChildEffect(getXMLNameForClass(effectClass), null);
                  }
               }
            }
            catch (ModelEditException e)
            {
               GlobalLog.log("Error creating effect: " + effectClass, e);
            }
            finally
            {
               model.endEditBatch();
            }
         }

         return result;
      }
      
      /**
       * Climbs parent effects. A top-level effect with no parent transition is the action-sequence
       * root and is returned. Meeting a transition on the way gives null, so a child nested two
       * levels under a parentless sequence returns that sequence. A null effect gives null.
       */
      protected IEffect getEffectActionSequence(IEffect effect)
      {
          IEffect result = null;
          IEffect parentEffect = effect;
          
          while (parentEffect != null)
          {
             if ((parentEffect.getParentEffect() == null) && (parentEffect.getParentTransition() == null)) 
             {
                result = parentEffect;
                break;
             }
             else if (parentEffect.getParentTransition() != null)
             {
                result = null;
                break;
             }
             else
             {
                parentEffect = parentEffect.getParentEffect();
             }
          }
          
          return result;
          
      }
      
      /**
       * Gives the nearest transition attached to the effect or to any ancestor, or null. The
       * effect itself must be non-null.
       */
      protected ITransitionInstance getEffectTransition(IEffect effect)
      {
          ITransitionInstance result  = effect.getParentTransition();
          IEffect parentEffect =  effect.getParentEffect();
         
          while ((result == null) && (parentEffect != null))
          {
              result = parentEffect.getParentTransition();
              parentEffect = parentEffect.getParentEffect();              
          }
          return result;  
          
      }

   };
   
   /**
    * A single instance is created in the static field near the end of EffectBar. Its constructor
    * registers it with the shared model manager under the "timeline" model type, so all bars share
    * one id space.
    */
   public static class SharingAdapter extends AbstractModelSharingAdapter<IEffectBar>
   {
      private static final String kModelType = "timeline";
      
      protected SharingAdapter()
      {
         super(TimelineModel.getInstance());
         SharedModelManager.getInstance().newSharedModel(kModelType, this);
      }
      

      /**
       * Register the bar so that it has a sharing ID.
       * @param bar
       */
      public void registerEffectBar(IEffectBar bar)
      {
         // getOrCreateId is called only for its side effect of giving the bar an id; the id is not
         // returned here.
         getOrCreateId(bar);
      }
      
      public void unregisterEffectBar(IEffectBar bar)
      {
         forget(bar);
      }
      
      public IEffectBar getBar(String barID)
      {
         return getNode(barID);
      }
      
   }

   
   /**
    * Non-null only while a setProperty call is running, so getProperty answers with the value
    * being written while the batch notifies listeners.
    */
   protected String pendingProperty = null;
   protected String pendingValue = null;
   /**
    * True only while canMakeAutomatic(Collection) is running effectNeeded.
    */
   protected boolean ignoreSelectedSiblings = false;
   /**
    * Null means the bar is virtual; makeReal sets it, while remove and revirtualize clear it.
    */
   protected IEffect _effect = null;
   protected ITrackListEntry _parentTrack = null;
   /**
    * Always the base item of the track target, taken once in the constructor.
    */
   protected IBaseMXMLItem _target = null;
   /**
    * Replaced by initEffectBarInfo and update, and changed in place by getEffectBarInfo.
    */
   protected EffectBarInfo _effectBarInfo = null;
   /**
    * One comparator instance holds no state and is shared by all callers of getComparator.
    */
   protected static EffectBarComparator _comparator = new EffectBarComparator();

   /**
    * Describes a virtual bar's editable properties. startDelay is always present, duration and
    * easer only when duration is supported, and repeatCount and repeatDelay only when repeat is
    * supported. Each numeric entry has a minimum of 0 passed with true and a maximum of 1000000000
    * passed with false.
    */
   protected Map<String, PropertyInfo> getVirtualProperties()
   {
      String kMaxPropertyValue = Integer.toString(1000000000);
      String kZeroPropertyValue = Integer.toString(0);

      Map<String, PropertyInfo> result = new HashMap<String, PropertyInfo>();
      
      PropertyInfo startDelay = new PropertyInfo();
      startDelay.setPropertyType(PropertyType.Property);
      startDelay.setValueType(ITypeConstants.Number);
      startDelay.setMinValue(kZeroPropertyValue, true);
      startDelay.setMaxValue(kMaxPropertyValue, false);
      result.put("startDelay", startDelay);
      
      if (this.supportsDuration())
      {
         PropertyInfo duration = new PropertyInfo();
         PropertyInfo easer = new PropertyInfo();
         
         duration.setPropertyType(PropertyType.Property);
         duration.setValueType(ITypeConstants.Number);
         duration.setMinValue(kZeroPropertyValue, true);
         duration.setMaxValue(kMaxPropertyValue, false);
         result.put(EffectBarInfo.kDuration, duration);
         
         easer.setPropertyType(PropertyType.Property);
         // The value type is the text after the last dot, so this stores "IEffect".
         easer.setValueType("mx.effects.IEffect".substring("mx.effects.IEffect".lastIndexOf('.')+1));
         result.put("easer", easer);
      }

      if (this.supportsRepeat())
      {
         PropertyInfo repeatCount = new PropertyInfo();
         PropertyInfo repeatDelay = new PropertyInfo();
         
         repeatCount.setPropertyType(PropertyType.Property);
         repeatCount.setValueType(ITypeConstants.Number);
         repeatCount.setMinValue(kZeroPropertyValue, true);
         repeatCount.setMaxValue(kMaxPropertyValue, false);
         result.put(EffectBarInfo.kRepeatCount, repeatCount);
         
         repeatDelay.setPropertyType(PropertyType.Property);
         repeatDelay.setValueType(ITypeConstants.Number);
         repeatDelay.setMinValue(kZeroPropertyValue, true);
         repeatDelay.setMaxValue(kMaxPropertyValue, false);
         result.put(EffectBarInfo.kRepeatDelay, repeatDelay);
      }
      
      return result;
   }
   
   /**
    * Easer attributes are added only under keys not already present, so an effect attribute with
    * the same name is never replaced. The metadata read holds the same global lock as
    * getSupportedProperties.
    */
   protected void addEaserProperties(Map<String, PropertyInfo> properties)
   {
      if (_effect != null)
      {
         IMXMLProperty easer = _effect.getChildProperty("easer");
         if (easer != null)
         {
            if (easer.getValue() instanceof IComponentInstance)
            {
               Map<String, PropertyInfo> easerProperties = null;
               synchronized(CMFactory.getLockObject())
               {
                  easerProperties = MXMLProperties.getAttributesForItem((IComponentInstance)easer.getValue());
               }
               if (easerProperties != null)
               {
                  for (String key : easerProperties.keySet())
                  {
                     if (!properties.containsKey(key))
                     {
                        properties.put(key, easerProperties.get(key));
                     }
                  }
               }
            }
         }
      }
   }

   
   /**
    * Only these three names are sent to the easer component instead of the effect, by setProperty,
    * getProperty and hasPropertyValue.
    */
   protected boolean isEaserProperty(String property)
   {
      if ("easeInFraction".equals(property) || "easeOutFraction".equals(property) || "exponent".equals(property))
         return true;
      return false;
   }
   
   /**
    * Does nothing when there is no real effect, no easer property, or an easer that is not a
    * component instance.
    */
   protected void setEaserProperty(String property, String value) throws ModelEditException
   {
      if (_effect != null)
      {
         IMXMLProperty easer = _effect.getChildProperty("easer");
         if (easer != null)
         {
            if (easer.getValue() instanceof IComponentInstance)
            {
               IComponentInstance easerComponent = (IComponentInstance)easer.getValue();
               easerComponent.setProperty(property, value);
            }
         }
      }
   }
   
   /**
    * True only when the easer component holds a non-null value for the name; easer defaults do not
    * count.
    */
   protected boolean hasEaserProperty(String property)
   {
      boolean result = false;
      if (_effect != null)
      {
         IMXMLProperty easer = _effect.getChildProperty("easer");
         if (easer != null)
         {
            if (easer.getValue() instanceof IComponentInstance)
            {
               IComponentInstance easerComponent = (IComponentInstance)easer.getValue();
               IMXMLProperty easerProperty = easerComponent.getProperty(property);
               if (easerProperty != null)
               {
                  result = easerProperty.getValue() != null;
               }
            }
         }
      }
      return result;
   }

   /**
    * Reads the easer component's own value and falls back to the hard-coded default for its class.
    * Without an easer component it gives null.
    */
   protected String getEaserProperty(String property)
   {
      String result = null;
      if (_effect != null)
      {
         IMXMLProperty easer = _effect.getChildProperty("easer");
         if (easer != null)
         {
            if (easer.getValue() instanceof IComponentInstance)
            {
               IComponentInstance easerComponent = (IComponentInstance)easer.getValue();
               result = easerComponent.getPropertyStringValue(property);
               if (result == null)
               {
                  // Fall back to the easer's default value
                  result = getDefaultEaserProperty(easerComponent, property);
               }
            }
         }
      }
      return result;
   }
   
   /**
    * Hard-coded defaults per easer class: Linear fractions give "0", Sine easeInFraction gives
    * "0.5", and Power gives "0.5" for easeInFraction and "2" for exponent. Anything else gives
    * null, and getProperty then also finds null in getPropertyDefault.
    */
   protected String getDefaultEaserProperty(IComponentInstance easer, String property)
   {
      String result = null;
      
      String easerClass = easer.getAsClass();
      if ("spark.effects.easing.Linear".equals(easerClass))
      {
         if ("easeInFraction".equals(property) || "easeOutFraction".equals(property))
            result = "0";
      }
      else if ("spark.effects.easing.Sine".equals(easerClass))
      {
         if ("easeInFraction".equals(property))
            result = "0.5";
      }
      else if ("spark.effects.easing.Power".equals(easerClass))
      {
         if ("easeInFraction".equals(property))
            result = "0.5";
         else if ("exponent".equals(property))
            result = "2";
      }
      
      return result;
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // Utility methods for reading data from the source of an effect
   ////////////////////////////////////////////////////////////////////////////////
   
   protected static Collection<String> getPropertiesForEffect(IEffect effect)
   {
      // Fixed lists are used first, for Move, Resize and Rotate. Animate and AnimateColor are
      // visited for every nested property named "property", and their string values are collected;
      // two such entries with values x and alpha yield {x, alpha}. Any other class gives null.
      Collection<String> result = null;

      String effectClass = effect.getAsClass();
      
      result = getPropertiesForEffectClass(effectClass);

      // No predefined list, so just read properties from the source
      if (result == null)
      {
         if ("spark.effects.Animate".equals(effectClass) || 
             "spark.effects.AnimateColor".equals(effectClass))
         {
            final Set<String> foundProperties = new HashSet<String>();
            effect.visit(new IDesignModel.IDesignModelVisitor()
            {
               public void postVisit(IDesignItem item)
               {
               }
               public void preVisit(IDesignItem item)
               {
                  if (item instanceof IMXMLProperty)
                  {
                     IMXMLProperty property = (IMXMLProperty)item;
                     if ("property".equals(property.getPropertyName()))
                        foundProperties.add(property.getStringValue());
                  }
               }
            });
            
            result = foundProperties;
         }
      }
      return result;
   }
   
   /**
    * Built once at class load. getPropertiesForEffectClass returns these sets themselves, so
    * callers must not modify a returned set or later lookups change too.
    */
   private static Map<String, Set<String>> effectClassToProperties = getEffectClassToPropertiesMap();
   private static Map<String, Set<String>> getEffectClassToPropertiesMap()
   {
      Map<String, Set<String>> result = new HashMap<String, Set<String>>();

      result.put("spark.effects.Move", new HashSet<String>());
      result.put("spark.effects.Resize", new HashSet<String>());
      result.put("spark.effects.Rotate", new HashSet<String>());
      
      result.get("spark.effects.Move").add("x");
      result.get("spark.effects.Move").add("y");
      
      result.get("spark.effects.Resize").add("width");
      result.get("spark.effects.Resize").add("height");
      
      result.get("spark.effects.Rotate").add("rotation");
      
      return result;
   }

   protected static Collection<String> getPropertiesForEffectClass(final String effectClass)
   {
      Collection<String> result = null;
      if (effectClassToProperties.containsKey(effectClass))
      {
         result = effectClassToProperties.get(effectClass);
      }
      return result;
   }

   /**
    * Missing or non-numeric values read as 0, so "abc" gives 0 and "12.5" gives 12.5.
    */
   protected static double getPropertyValueInState(IPropertyHolder item, String state, String property)
   {
      double result = 0;

      IStatefulMXMLModel statefulModel = UIModel.getInstance().getCurrentMXMLModel();
      String valueString = GeometryManager.getEffectivePropertyValueInState(property, item, state, statefulModel);

      if (valueString != null)
      {
         try
         {
            result = Double.parseDouble(valueString);
         }
         catch (NumberFormatException nfe)
         {
            result = 0;
         }
      }

      return result;
   }
   
   /**
    * An empty string counts as no value, the same as null.
    */
   protected static boolean hasPropertyValueInState(IPropertyHolder item, String state, String property)
   {
      IStatefulMXMLModel statefulModel = UIModel.getInstance().getCurrentMXMLModel();
      String effectiveValue = GeometryManager.getEffectivePropertyValueInState(property, item, state, statefulModel);

      if (effectiveValue != null && effectiveValue.length() > 0)
         return true;
      
      return false;
   }
   
   /**
    * A state-specific override on the item wins over the base value whenever the override property
    * exists. When neither gives text, the result falls back to "#000000".
    */
   protected static String getColorPropertyValueInState(IPropertyHolder item, String state, String property)
   {
      String result = item.getPropertyStringValue(property);
      
      // Read the state-specific override on the target item itself; the
      // container chain is not checked.
      String stateProperty = InlineStatesEncoder.getStateSpecificPropertyName(property, state);
      IProperty overrideProperty = item.getProperty(stateProperty);
      if (overrideProperty != null)
      {
         result = overrideProperty.getStringValue();
      }
      
      if (result == null)
      {
         result = "#000000";
      }
      return result;
   }
   
   /**
    * Strips one "0x" or "#" prefix from each side and compares the rest as base-16 integers, so
    * "#FF0000" equals "0xff0000", and "ff" equals "0000FF" since both are 255. A null side or
    * unparsable text gives false.
    */
   protected static boolean colorStringsEqual(String fromColorString, String toColorString)
   {
      boolean result = false;
      
      if (fromColorString != null && toColorString != null)
      {
         // Strip 0x or # if needed. Using Integer.parseInt wouldn't allow the 0x
         if (fromColorString.startsWith("0x"))
         {
            fromColorString = fromColorString.substring(2);
         }
         else if (fromColorString.startsWith("#"))
         {
            fromColorString = fromColorString.substring(1);
         }
         if (toColorString.startsWith("0x"))
         {
            toColorString = toColorString.substring(2);
         }
         else if (toColorString.startsWith("#"))
         {
            toColorString = toColorString.substring(1);
         }

         try
         {
            int fromColor = Integer.parseInt(fromColorString, 16);
            int toColor = Integer.parseInt(toColorString, 16);
            result = (fromColor == toColor);
         }
         catch (NumberFormatException nfe)
         {
            result = false;
         }
      }
      
      return result;
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // Utility methods to update the timeline
   ////////////////////////////////////////////////////////////////////////////////
    
   
   protected void registerNewEffect(IEffect effect)
   {
      // Adds the new effect to the track's child effects, so the track's view of its effects
      // includes it.
      if (_parentTrack != null)
         _parentTrack.addChildEffect(effect);
   }
   
   /**
    * Must run while _effect still holds the old effect; with a virtual bar or no track it does
    * nothing.
    */
   protected void unregisterOldEffect()
   {
      if (_effect != null && _parentTrack != null)
         _parentTrack.removeChildEffect(_effect);
   }
   
   /**
    * Called after an effect is removed, so the track rebuilds from the changed model.
    */
   protected void updateParentTrack()
   {
      if (_parentTrack != null)
         _parentTrack.update();
   }
   
   ////////////////////////////////////////////////////////////////////////////////
   // Utility methods to share effect bars
   ////////////////////////////////////////////////////////////////////////////////

   
   protected boolean shouldShare()
	{
		// Subclasses can return false to keep a bar out of sharing. beginSharing then skips
		// registration, and update and remove skip notifications, though endSharing still
		// unregisters.
		return true;
	}
   
   protected void beginSharing()
   {
      if (shouldShare())
         sharingAdapter.registerEffectBar(this);
   }
   
   protected void endSharing()
   {
      sharingAdapter.unregisterEffectBar(this);
   }

	
   ////////////////////////////////////////////////////////////////////////////////
   // Utility methods for computing
   ////////////////////////////////////////////////////////////////////////////////
   

   protected static IBaseMXMLItem findEffectTarget(IEffect effect)
   {
      // Uses the nearest effect, the given one or an ancestor, that resolves a target item, and
      // returns that item's base item. The parameter is reused as the climbing cursor. It gives
      // null when the effect has no model or no effect in the chain resolves a target.
      IBaseMXMLItem result = null;
      
      IMXMLModel model = effect.getModel();
      if (model != null)
      {
         IMXMLItem effectTarget = effect.getTargetItem(model);
         while (effectTarget == null && effect != null)
         {
            effect = effect.getParentEffect();
            if (effect != null)
               effectTarget = effect.getTargetItem(model);
         }
            
         if (effectTarget != null)
         {
            result = StatefulMXMLModelFactory.getBaseItem(effectTarget);
         }
      }
      
      return result;
   }

   // Order bars by virtual effect type, then filters by their offset, then
   // automatic bars before manual ones, then by the offset of their effects.
   private static class EffectBarComparator implements Comparator<IEffectBar>
   {
      public int compare(IEffectBar bar1, IEffectBar bar2)
      {
         int result = 0;

         // Types come from getVirtualEffectType, so bars not derived from EffectBar share the null
         // type, as do bars whose subclass returns null.
         VirtualEffectType bar1Type = getBarType(bar1);
         VirtualEffectType bar2Type = getBarType(bar2);
         
         if (bar1Type != bar2Type)
         {
            // Put fade out at the very end
            if (bar1Type == VirtualEffectType.FadeOut)
               result = -1;
            else if (bar2Type == VirtualEffectType.FadeOut)
               result = 1;
            // Put fade in opposite fade out
            else if (bar1Type == VirtualEffectType.FadeIn)
               result = 1;
            else if (bar2Type == VirtualEffectType.FadeIn)
               result = -1;
            // Put null type at the very end, making things wrap around a little better
            // around having fade in and out to the ends.
            // Ummm, except that sometimes the new ones have no type...
            else if (bar1Type == null)
            {
               if  (bar2Type != null)
                  result = -1;
               else
                  result = 0;
            }
            else if (bar2Type == null)
               result = 1;
            else
               result = bar1Type.compareTo(bar2Type);
         }

         // Two filter bars of the same type are ordered by their filter items' offsets when both
         // filters exist.
         if (result == 0)
         {
            if (bar1 instanceof FilterEffectBar && bar2 instanceof FilterEffectBar)
            {
               IMXMLItem filter1 = ((FilterEffectBar)bar1).getFilter();
               IMXMLItem filter2 = ((FilterEffectBar)bar2).getFilter();
               if (filter1 != null && filter2 != null)
               {
                  result = filter1.getOffset() - filter2.getOffset();
               }
            }
         }
         
         // So put automatic bars first - this is how MXML will be generated.
         // Sort on type first before order of the added effects.
         if (result == 0)
         {
            // Still tied, so automatic bars compare below manual ones.
            boolean bar1IsAutomatic = bar1.isAutomatic();
            boolean bar2IsAutomatic = bar2.isAutomatic();
            if (bar1IsAutomatic && !bar2IsAutomatic)
               result = -1;
            else if (bar2IsAutomatic && !bar1IsAutomatic)
               result = 1;
            else   // both of the same type, so sort by effect order in the track, which is how MXML will be generated.
            {
               // Among bars of equal automatic status, real bars compare by effect offset. When
               // exactly one bar has an effect it compares greater, and two virtual bars stay
               // equal.
               IEffect bar1Effect = bar1.getEffect();
               IEffect bar2Effect = bar2.getEffect();
                if (bar1Effect != null && bar2Effect != null)
                {
                   result = bar1Effect.getOffset() - bar2Effect.getOffset();
                }
                else if (bar1Effect != null)    // bar2Effect is null
                {
                result = 1;
                }
                else if (bar2Effect != null)
                {
                   result = -1;
                }
            }
         }
         
         // TODO: Sort them by time order? Might be desirable when sequencing effects.
         // IEffect.getOffset gets us part of the way there...

         return result;
      }
      
      private VirtualEffectType getBarType(IEffectBar bar)
      {
         VirtualEffectType type = null;
         if (bar instanceof EffectBar)
            type = ((EffectBar)bar).getVirtualEffectType();
         return type;
      }
   }
   
   /**
    * Gives the shared comparator instance for sorting bars.
    */
   public static EffectBarComparator getComparator()
   {
      return _comparator;
   }
   
   /**
    * Created during class initialization, so loading EffectBar registers the adapter with
    * SharedModelManager. beginSharing in every constructor relies on this field being set.
    */
   private static SharingAdapter sharingAdapter = new SharingAdapter();
   public static SharingAdapter getSharingAdapter()
   {
	   return sharingAdapter;
   }
}
