/*
 * Provides six toggle menu items, one per layout constraint (left, right, top, bottom, horizontal
 * center, vertical center), each a singleton built on the shared GenericConstraintMenuItem logic.
 * computeEnabled reads the artboard selection of the current MXML model. It enables the item only
 * when that selection is non-empty and every selected component is constrainable, and it caches
 * whether all of them already carry the constraint. execute reads that cached flag to decide
 * between removing and adding the constraint through GeometryCommands. computeEnabled must
 * therefore run before computeChecked and execute for either to reflect the current selection.
 */
package com.adobe.thermo.graphics;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.geometry.IConstraintManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

public class ConstraintMenuItems {

    /**
     * The constraint's enum name serves two purposes: it is the argument passed to
     * GeometryCommands, and it is the property name checked on each component.
     */
    private static class GenericConstraintMenuItem extends UpdatableMenuItem {
        public GenericConstraintMenuItem(String theCommandId, IConstraintManager.ConstraintType theConstraint) {
            commandId = theCommandId;
            constraint = theConstraint;
        }
        public String getCommandName() {
            return commandId;
        }
        /**
         * Acts as a toggle. When every selected component already has the constraint, it is
         * removed from the whole selection; otherwise it is added to all of them, even if some
         * already have it. A ModelEditException is logged and not rethrown, so a failed edit
         * leaves the menu action silently finished.
         */
        public void execute() {
            try {
                if (checked) {
                    GeometryCommands.getInstance().unconstrainSelection(constraint.name());
                } else {
                    GeometryCommands.getInstance().constrainSelection(constraint.name());
                }
            } catch (ModelEditException mee) {
                GlobalLog.log("Error toggling constraints", mee);
            }
        }
        /**
         * checked is reset first so that a true value left over from an earlier selection never
         * survives a null model, an empty selection or an unconstrainable item. For example, with
         * three components of which one is not constrainable, the result is enabled false and
         * checked false.
         */
        public boolean computeEnabled() {
            boolean enabled = false;
            checked = false;
            IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
            if (model != null) {
                ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
                List<? extends IInstance> selection = sm.getSelectionForArtboard();
                if (selection.size() > 0) {
                    if (areAllConstrainable(selection)) {
                        enabled = true;
                        checked = areAllConstrained(selection);
                    }
                }
            }
            return enabled;
        }
        /**
         * Returns the value cached by the last computeEnabled call; nothing is recomputed here.
         */
        public boolean computeChecked() {
            return checked;
        }
        
        /**
         * The enabled and checked state depends only on the current document's selection, so the
         * item asks to be refreshed on selection and document changes but not on window changes.
         */
        public boolean wantsUpdateOnSelectionChange() {
            return true;
        }
        public boolean wantsUpdateOnWindowChange() {
            return false;
        }
        public boolean wantsUpdateOnCurrentDocumentChange() {
            return true;
        }
        
        /**
         * Returns true for an empty list, which is why computeEnabled checks the size first. With
         * assertions disabled, a non-component instance is skipped and treated as constrainable.
         */
        private boolean areAllConstrainable(List<? extends IInstance> selection) {
            for (IInstance i : selection) {
                if (i instanceof IComponentInstance) {
                    if (!ItemUtils.isConstrainable((IComponentInstance)i)) {
                        return false;
                    }
                } else {
                    assert false : "Artboard selection shouldn't include layers";
                }
            }
            return true;
        }

        /**
         * Non-component instances are ignored, so they never prevent the constrained result.
         */
        private boolean areAllConstrained(List<? extends IInstance> selection) {
            for (IInstance i : selection) {
                if (i instanceof IComponentInstance) {
                    if (!hasConstraint((IComponentInstance)i)) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        /**
         * A constraint counts as present when the component has a non-null property named after
         * the enum constant, e.g. "left" for ConstraintType.left.
         */
        private boolean hasConstraint(IComponentInstance component) {
            if (component.getProperty(constraint.name()) != null) {
                return true;
            }
            return false;
        }
        
        private final String commandId;
        private final IConstraintManager.ConstraintType constraint;
        // Updated by computeEnabled; tells execute whether to remove or add the constraint.
        private boolean checked;
    }
    
    /**
     * Each subclass has a private constructor and an instance created eagerly during static
     * initialization, so getInstance always returns the same object.
     */
    public static class ConstrainLeftMenuItem extends GenericConstraintMenuItem {
        public static ConstrainLeftMenuItem getInstance() {
            return instance;
        }
        private ConstrainLeftMenuItem() {
            super("com.adobe.thermo.graphics.ConstrainLeft", IConstraintManager.ConstraintType.left);
        }
        
        private static ConstrainLeftMenuItem instance = new ConstrainLeftMenuItem();
    }

    public static class ConstrainRightMenuItem extends GenericConstraintMenuItem {
        public static ConstrainRightMenuItem getInstance() {
            return instance;
        }
        private ConstrainRightMenuItem() {
            super("com.adobe.thermo.graphics.ConstrainRight", IConstraintManager.ConstraintType.right);
        }
        
        private static ConstrainRightMenuItem instance = new ConstrainRightMenuItem();
    }

    public static class ConstrainTopMenuItem extends GenericConstraintMenuItem {
        public static ConstrainTopMenuItem getInstance() {
            return instance;
        }
        private ConstrainTopMenuItem() {
            super("com.adobe.thermo.graphics.ConstrainTop", IConstraintManager.ConstraintType.top);
        }
        
        private static ConstrainTopMenuItem instance = new ConstrainTopMenuItem();
    }

    public static class ConstrainBottomMenuItem extends GenericConstraintMenuItem {
        public static ConstrainBottomMenuItem getInstance() {
            return instance;
        }
        private ConstrainBottomMenuItem() {
            super("com.adobe.thermo.graphics.ConstrainBottom", IConstraintManager.ConstraintType.bottom);
        }
        
        private static ConstrainBottomMenuItem instance = new ConstrainBottomMenuItem();
    }

    public static class ConstrainHCenterMenuItem extends GenericConstraintMenuItem {
        public static ConstrainHCenterMenuItem getInstance() {
            return instance;
        }
        private ConstrainHCenterMenuItem() {
            // The command id says HCenter, but the property checked and sent to GeometryCommands
            // is "horizontalCenter", the enum constant's name.
            super("com.adobe.thermo.graphics.ConstrainHCenter", IConstraintManager.ConstraintType.horizontalCenter);
        }
        
        private static ConstrainHCenterMenuItem instance = new ConstrainHCenterMenuItem();
    }

    public static class ConstrainVCenterMenuItem extends GenericConstraintMenuItem {
        public static ConstrainVCenterMenuItem getInstance() {
            return instance;
        }
        private ConstrainVCenterMenuItem() {
            super("com.adobe.thermo.graphics.ConstrainVCenter", IConstraintManager.ConstraintType.verticalCenter);
        }
        
        private static ConstrainVCenterMenuItem instance = new ConstrainVCenterMenuItem();
    }
}
