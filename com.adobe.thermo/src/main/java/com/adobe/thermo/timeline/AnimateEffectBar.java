/*
 * Represents a transition effect that is stored as a spark.effects.Animate element, where each
 * animated property lives in a SimpleMotionPath entry of the effect's motionPaths array.
 * Subclasses decide which bar properties live on motion paths and which path property holds them.
 * getProperty reads through that mapping and falls back to the superclass. Both setProperty
 * overloads first upgrade an effect of another class, then write inside one model edit batch.
 * update() compares the names that already have motion paths with getNeededProperties(), adds or
 * removes paths in a supplemental undo transaction, and then runs the superclass update.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AnimateEffectBar extends EffectBar {
    public String getFriendlyName(boolean forPI) {
        return ThermoMessages.getString("TimelineEffectBars.animate"); //$NON-NLS-1$
    }

    /**
     * An action-sequence effect is never automatic. A null effect or an effect of another class
     * counts as automatic. Only a real Animate is inspected for explicit from, to or by values.
     */
    public boolean isAutomatic() {
        boolean result = true;
        if (isActionSequenceEffect()) {
            result = false;
        } else if (_effect != null && "spark.effects.Animate".equals(_effect.getAsClass())) { //$NON-NLS-1$
            result = isAutomaticAnimate(_effect);
        }
        return result;
    }

    public boolean supportsDuration() {
        return true;
    }

    @Override
    protected String getEffectASClass() {
        return "spark.effects.Animate"; //$NON-NLS-1$
    }

    protected abstract boolean isMotionPathProperty(final String property);

    /**
     * A null from the motion path lookup sends the call to the superclass. This happens when there
     * is no path, no mapped path property, or no value set on the path.
     */
    @Override
    public String getProperty(final String property) {
        String result = null;
        // handle properties of motion paths
        if (_effect != null && "spark.effects.Animate".equals(_effect.getAsClass()) && isMotionPathProperty(property)) { //$NON-NLS-1$
            final IPropertyHolder motionPath = getMotionPathForProperty(property);
            final String motionPathProperty = getMotionPathPropertyForProperty(property);
            if (motionPath != null && motionPathProperty != null) {
                result = motionPath.getPropertyStringValue(motionPathProperty);
            }
        }
        if (result == null) {
            result = super.getProperty(property);
        }
        return result;
    }

    // BEGIN supported property filters
    @Override
    public boolean isSupportedProperty(final String property) {
        // autoCenterTransform is hidden for every Animate-based bar. All other names defer to the
        // superclass filter.
        boolean result = true;
        if ("autoCenterTransform".equals(property)) { //$NON-NLS-1$
            result = false;
        } else {
            result = super.isSupportedProperty(property);
        }
        return result;
    }

    // END
    // BEGIN property setters
    @Override
    public void setProperty(final String property, final String value) {
        // Everything, including the upgrade and any creation of the effect or motion path, runs
        // inside one edit batch that the finally block always ends. A ModelEditException is logged
        // and not rethrown.
        final IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
        model.beginEditBatch();
        try {
            // The upgrade runs first so that the value is written to a spark.effects.Animate
            // rather than to the older effect that upgrade() would discard.
            upgrade();

            if (isMotionPathProperty(property)) {
                if (_effect == null) {
                    // makeReal may still leave _effect null, and in that case the value is
                    // silently not stored.
                    makeReal();
                }
                if (_effect != null) {
                    final IPropertyHolder motionPath = getOrCreateMotionPathForProperty(property);
                    final String motionPathProperty = getMotionPathPropertyForProperty(property);
                    if (motionPath != null && motionPathProperty != null) {
                        motionPath.setProperty(motionPathProperty, value);
                    }
                }
            } else {
                super.setProperty(property, value);
            }
        } catch (final ModelEditException e) {
            GlobalLog.log("Error setting Animate property: " + property, e); //$NON-NLS-1$
        } finally {
            model.endEditBatch();
        }
    }

    @Override
    public void setProperty(final String property, final int value) {
        // Follows the same flow as the String overload, except that the int is boxed with
        // Integer.valueOf before it is stored on the motion path.
        final IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
        model.beginEditBatch();
        try {
            upgrade();

            if (isMotionPathProperty(property)) {
                if (_effect == null) {
                    makeReal();
                }
                if (_effect != null) {
                    final IPropertyHolder motionPath = getOrCreateMotionPathForProperty(property);
                    final String motionPathProperty = getMotionPathPropertyForProperty(property);
                    if (motionPath != null && motionPathProperty != null) {
                        motionPath.setProperty(motionPathProperty, Integer.valueOf(value));
                    }
                }
            } else {
                super.setProperty(property, value);
            }
        } catch (final ModelEditException e) {
            GlobalLog.log("Error setting Animate property: " + property, e); //$NON-NLS-1$
        } finally {
            model.endEditBatch();
        }
    }

    @Override
    public void update() {
        // The default getNeededProperties returns null, which skips the reconciliation entirely.
        // The returned collection is modified in place below.
        final Collection<String> neededProperties = getNeededProperties();
        if (neededProperties != null && _target != null && isTransitionEffect() && _effect != null
                && "spark.effects.Animate".equals(_effect.getAsClass())) { //$NON-NLS-1$
            final Collection<String> unneededProperties = new HashSet<String>();
            final IArray motionPathsArray = _effect.getArrayAccessor("motionPaths"); //$NON-NLS-1$
            final Iterator<IMXMLItem> iterator = motionPathsArray.iterator();
            while (iterator.hasNext()) {
                // A name that already has a path is removed from neededProperties, so afterwards
                // that collection holds only names still missing a path. Paths for names no longer
                // needed go to unneededProperties. Example: needed {x, y} with paths for y and z
                // leaves needed {x} and unneeded {z}.
                final IMXMLItem mObj = iterator.next();
                // sort animated properties into still needed and no longer needed
                if (mObj != null && mObj instanceof IPropertyHolder) {
                    final IMXMLProperty propertyProperty = mObj.getChildProperty("property"); //$NON-NLS-1$
                    if (propertyProperty != null) {
                        final String propertyName = propertyProperty.getStringValue();
                        if (propertyName != null && propertyName.length() > 0) {
                            if (neededProperties.contains(propertyName)) {
                                neededProperties.remove(propertyName);
                            } else {
                                unneededProperties.add(propertyName);
                            }
                        }
                    }
                }
            }
            // The undo transaction is opened only when there is something to add or remove, so an
            // effect that is already in step produces no empty undo step.
            if (!unneededProperties.isEmpty() || !neededProperties.isEmpty()) {
                ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Update effect for model change"); //$NON-NLS-1$
                try {
                    updateMotionPaths(neededProperties, unneededProperties);
                } finally {
                    ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
                }
            }
        }

        // The superclass update runs in every case, after any motion path changes.
        super.update();
    }

    protected abstract IPropertyHolder getMotionPathForProperty(final String property);

    /**
     * Returns a set of zero or more property names that need motion paths
     * created for them.
     * @return the collection of property names, which may be null
     */
    protected Collection<String> getNeededProperties() {
        // With null, update() never adds or removes motion paths for this bar.
        return null;
    }

    protected abstract IPropertyHolder createMotionPathForProperty(final String property) throws ModelEditException;

    protected abstract String getMotionPathPropertyForProperty(final String property);

    /**
     * An existing path is always preferred. Creation is attempted only when an effect exists to
     * hold it.
     */
    protected IPropertyHolder getOrCreateMotionPathForProperty(final String property) throws ModelEditException {
        IPropertyHolder result = getMotionPathForProperty(property);
        if (result == null && _effect != null) {
            result = createMotionPathForProperty(property);
        }
        return result;
    }

    /**
     * Appends a SimpleMotionPath with only its property name set. Nothing checks for an existing
     * path with that name, so passing a name that already has one yields a second path.
     */
    protected IPropertyHolder createMotionPath(final IEffect animateEffect, final String propertyName)
            throws ModelEditException {
        IPropertyHolder result = null;
        final IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
        model.beginEditBatch();
        try {
            final IArray motionPathsArray = animateEffect.getArrayAccessor("motionPaths"); //$NON-NLS-1$
            motionPathsArray.makeInsertionPosition();
            result = (IPropertyHolder) motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1);
            result.setProperty("property", propertyName);
        } finally {
            model.endEditBatch();
        }
        return result;
    }

    /**
     * Scans every entry and keeps the last match, so if two paths share a name the later one is
     * returned. _effect and propertyName are dereferenced without null checks.
     */
    protected IPropertyHolder getMotionPath(final String propertyName) {
        IPropertyHolder result = null;
        final IArray motionPathsArray = _effect.getArrayAccessor("motionPaths"); //$NON-NLS-1$
        final Iterator<IMXMLItem> iterator = motionPathsArray.iterator();
        while (iterator.hasNext()) {
            final IMXMLItem mObj = iterator.next();
            if (mObj != null && mObj instanceof IPropertyHolder) {
                final IMXMLProperty propertyProperty = mObj.getChildProperty("property"); //$NON-NLS-1$
                if (propertyProperty != null && propertyName.equals(propertyProperty.getStringValue())) {
                    result = (IPropertyHolder) mObj;
                }
            }
        }
        return result;
    }

    /**
     * fromToOrBy names the child property to read from the path, such as valueFrom. The result is
     * null when there is no path or that child is absent.
     */
    protected String getAnimatePropertyValue(final String propertyName, final String fromToOrBy) {
        String result = null;
        final IPropertyHolder motionPath = getMotionPath(propertyName);
        if (motionPath != null) {
            final IMXMLProperty valueProperty = motionPath.getChildProperty(fromToOrBy);
            if (valueProperty != null) {
                result = valueProperty.getStringValue();
            }
        }
        return result;
    }
    
    protected void upgrade() {
        // The bar's state is stashed before the old effect is removed and unregistered, because
        // afterwards there is nothing left to copy. _effect is cleared before unstashEffect so the
        // bar no longer points at the removed element. On a ModelEditException the steps done so
        // far stay done.
        if (_effect != null && !"spark.effects.Animate".equals(_effect.getAsClass())) { //$NON-NLS-1$
            // we need to upgrade an effect that we represent to be up-to-date
            final EffectStash upgradeStash = EffectStash.getInstance();
            final IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
            model.beginEditBatch();
            try {
                upgradeStash.stashEffect(this);
                removeEffectNow(_effect);
                unregisterOldEffect();
                _effect = null;
                upgradeStash.unstashEffect(this, false);
            } catch (final ModelEditException e) {
                GlobalLog.log("Error upgrading effect", e); //$NON-NLS-1$
            } finally {
                model.endEditBatch();
            }
        }
    }
    
    /**
     * Removals run before creations, so a name in both collections ends up with one fresh path.
     * Nothing happens when the model or _effect is null, and a ModelEditException stops the
     * remaining edits.
     */
    protected void updateMotionPaths(final Collection<String> neededProperties,
            final Collection<String> unneededProperties) {
        
        final IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
        if (model != null) {
            model.beginEditBatch();
            try {
                if (_effect != null) {
                    if (unneededProperties != null && !unneededProperties.isEmpty()) {
                        for (final String propertyName : unneededProperties) {
                            final IPropertyHolder oldProperty = getMotionPath(propertyName);
                            if (oldProperty != null) {
                                oldProperty.remove();
                            }
                        }
                    }
                    if (neededProperties != null && !neededProperties.isEmpty()) {
                        for (final String propertyName : neededProperties) {
                            createMotionPath(_effect, propertyName);
                        }
                    }
                }
            } catch (final ModelEditException e) {
                GlobalLog.log("Error updating effect", e); //$NON-NLS-1$
            } finally {
                model.endEditBatch();
            }
        }
    }


    /**
     * The visitor collects property names at every depth of the effect tree, so a valueFrom,
     * valueTo or valueBy on any motion path makes the effect non-automatic. Example: paths with
     * only property set give true, while one path with valueTo=10 gives false.
     */
    protected static boolean isAutomaticAnimate(final IEffect effect) {
        boolean result = false;
        if (effect != null && "spark.effects.Animate".equals(effect.getAsClass())) { //$NON-NLS-1$
            result = true;
            final Set<String> foundPropertyNames = new HashSet<String>();
            effect.visit(new IDesignModel.IDesignModelVisitor() {

                @Override
                public void preVisit(final IDesignItem item) {
                    if (item instanceof IMXMLProperty) {
                        final IMXMLProperty property = (IMXMLProperty) item;
                        foundPropertyNames.add(property.getPropertyName());
                    }
                }

                @Override
                public void postVisit(final IDesignItem item) {                 
                }                
            });
            for (final String name : foundPropertyNames) {
                if ("valueFrom".equals(name) || "valueTo".equals(name) || "valueBy".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Takes a state pair and no effect element, unlike the constructor below, which wraps an
     * existing IEffect.
     */
    protected AnimateEffectBar(final TimelineModel.ITrackListEntry parent, final String fromState, final String toState) {
        super(parent, fromState, toState);
    }

    protected AnimateEffectBar(final TimelineModel.ITrackListEntry parent, final IEffect effect) {
        super(parent, effect);
    }
}
