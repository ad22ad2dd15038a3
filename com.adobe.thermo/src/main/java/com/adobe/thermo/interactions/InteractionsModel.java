package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter.AccessValue;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter.ClassificationValue;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter.SearchScopeValue;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.DesignModelEvent.ItemEvent;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel.IDesignModelVisitor;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.ITextProvider;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils.DeferredDesignModelListener;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.CollectionsUtil.IMapFunction;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.thermo.interactions.InteractionsConstants.InteractionType;
import com.adobe.thermo.modelquery.CodeModelQueries;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("restriction")
public class InteractionsModel {
    private IBaseMXMLModel _model;
    private AbstractBehaviorRepresentation _interactionRep;

    private IDesignModelListener _modelListener;
    private List<IInteractionListener> _listeners;
    private Map<IComponentInstance, List<Behavior>> _itemsToBehaviors;
    /**
     * Maps each sequence ID to the interactions that play it. An ID is present only while at least
     * one interaction references it.
     */
    private Map<String, List<PlayActionSequenceInteraction>> _idsToSequences;
    private Set<Interaction> _interactions;

    private Queue<InteractionEvent> _eventsToSend;

    // Edit state; set between beginEdit() and endEdit().
    private boolean _inReplace;
    private boolean _inMove;
    private boolean _inEdit;

    /**
     * Behaviors torn down in modelAboutToBeChanged, which are removed at the start of
     * modelChanged.
     */
    private Set<Behavior> _potentiallyDeletedBehaviors;

    private boolean _deferCodeEdits;
    private Queue<InteractionsCodeEdit> _pendingCodeEdits;

    private DeferredModelEventProcessor _eventProcessor = new DeferredModelEventProcessor();

    private InteractionUtils.InteractionsReferenceCache cache = InteractionUtils.newCache();

    private static Set<String> RELEVANT_PROPS;
    static final Map<String, Set<String>> QNAMES_TO_SUPPORTED_EVENTS = new HashMap<String, Set<String>>();
    static {
        Set<String> events;
        
        events = new HashSet<String>();
        events.add("click");
        events.add("doubleClick");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.Button", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.CheckBox", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.ToggleButton", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.RadioButton", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("mx.core.UIComponent", events);
        
        events = new HashSet<String>();
        events.add("click");
        events.add("doubleClick");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.Group", events);
        
        events = new HashSet<String>();
        events.add("click");
        events.add("doubleClick");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.SkinnableContainer", events);
        
        events = new HashSet<String>();
        events.add("click");
        events.add("doubleClick");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.primitives.Graphic", events);
        
        events = new HashSet<String>();
        events.add("change");
        events.add("doubleClick");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.HScrollBar", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.VScrollBar", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.HSlider", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.VSlider", events);
        
        // Unlike the other sets in the table, this one is immutable.
        events = Collections.singleton("creationComplete");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.Application", events);
        
        events = new HashSet<String>();
        events.add("selectionChanged");
        events.add("rollOut");
        events.add("rollOver");
        events.add("open");
        events.add("close");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("mx.controls.ComboBox", events);
        
        events = new HashSet<String>();
        events.add("change");
        events.add("doubleClick");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.List", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.DropDownList", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.ComboBox", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.TabBar", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.ButtonBar", events);
        
        events = new HashSet<String>();
        events.add("complete");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.VideoDisplay", events);
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.VideoPlayer", events);
        
        events = new HashSet<String>();
        events.add("click");
        events.add("doubleClick");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("mx.controls.MovieClipSWFLoader", events);
       
        events = new HashSet<String>();
        events.add("focusIn");
        events.add("focusOut");
        events.add("enter");
        events.add("change");
        events.add("rollOut");
        events.add("rollOver");
        events.add("mouseDown");
        events.add("mouseUp");
        QNAMES_TO_SUPPORTED_EVENTS.put("spark.components.TextInput", events);
    };

    static {
        // This block runs after the one above, in textual order, so the table is already complete.
        // A property is relevant when its name is an event supported by any type, for example
        // "change" from the sliders.
        RELEVANT_PROPS = new HashSet<String>();
        
        Collection<Set<String>> eventProps = QNAMES_TO_SUPPORTED_EVENTS.values();
        for (Set<String> props : eventProps) {
            RELEVANT_PROPS.addAll(props);
        }
    }
    
    /**
     * Subclasses of Group map to Group's events, and FXG classes map to Graphic's. The FXG check
     * runs second, so it wins when both apply. Types not in the table that extend UIComponent get
     * UIComponent's set; anything else gets an empty set. The returned set is the shared table
     * value, used by several types, so callers must not modify it.
     */
    public static Set<String> getSupportedEventsForType(String qualifiedName) {
        synchronized (CMFactory.getLockObject()) {
            IClass compClass = CodeModelQueries.getInstance().getCodeModelClassByName(qualifiedName);
           
            if (compClass.isInstanceOf("spark.components.Group")) {
               qualifiedName = "spark.components.Group";
            }
            
            if (ModelUtils.isFXGClass(compClass)) {
               qualifiedName = "spark.primitives.Graphic";
            }
           
            if (QNAMES_TO_SUPPORTED_EVENTS.containsKey(qualifiedName)) {
                return QNAMES_TO_SUPPORTED_EVENTS.get(qualifiedName);
            }
            
            if (compClass.isInstanceOf("mx.core.UIComponent"))
                return QNAMES_TO_SUPPORTED_EVENTS.get("mx.core.UIComponent");
            
            return Collections.emptySet();
        }
    }

    // Nested classes
    private class InteractionVisitor implements IDesignModelVisitor {

        private boolean _removing;

        /**
         * true tears down interactions for the visited items; false builds them.
         */
        public InteractionVisitor(boolean removing) {
            _removing = removing;
        }

        @Override
        public void preVisit(IDesignItem item) {
            // Only preVisit acts, so a parent is handled before its descendants.
            if (_interactionRep.isRelevant(item)) {
                if (_removing) {
                    _interactionRep.handleItemRemoved(item);
                } else {
                    _interactionRep.handleItemAdded(item);
                }
            }
        }

        @Override
        public void postVisit(IDesignItem item) {
        }
    }

    /**
     * Listens to IDesignModel changes, tears down interactions when an item
     * with interactions is deleted or modified, and builds them up again when
     * items are added or modified.
     */
    private class DesignModelListener implements IDesignModelListener {
        @Override
        public void modelAboutToBeChanged(DesignModelEvent event) {
            ItemEvent[] events = event.getItems();
            for (ItemEvent e : events) {
                // A modified item is torn down here and rebuilt in modelChanged.
                if (e.type == DesignModelEvent.Type.DELETE) {
                    handleRemoved(e);
                } else if (e.type == DesignModelEvent.Type.MODIFY) {
                    handleAboutToBeModified(e);
                }
            }
        }

        @Override
        public void modelChanged(DesignModelEvent event) {
            // Behaviors torn down in modelAboutToBeChanged are removed here, before any adds. A
            // rebuild of the same source and event then passes the one-behavior-per-event
            // assertion in addBehavior.
            cleanRemovedBehaviors();
            
            ItemEvent[] events = event.getItems();
            Set<IDesignItem> processedItems = new HashSet<IDesignItem>();
            for (ItemEvent e : events) {
                // An item reported as both added and modified is built only once.
                if ((e.type == DesignModelEvent.Type.ADD || e.type == DesignModelEvent.Type.MODIFY )
                        && !processedItems.contains(e.item)) {
                    // A modify is handled like an add; each item is processed once.
                    handleAdded(e);
                    processedItems.add(e.item);
                }
            }

            dispatchQueuedEvents();
        }
    }

    private static class InteractionEventImpl extends InteractionEvent {
        public InteractionEventImpl(Type eventType, Interaction interaction) {
            this._type = eventType;
            this._interaction = interaction;
        }

        @Override
        public String toString() {
            String toReturn;
            switch (_type) {
            case ADD:
                toReturn = "Add " + _interaction;
                break;
            case REMOVE:
                toReturn = "Remove " + _interaction;
                break;
            default:
                // Event types other than ADD and REMOVE give null.
                toReturn = null;
                break;
            }
            return toReturn;
        }
    };

    /*
     * Queues add events while the model text and the document differ, and
     * processes them once the document changes.
     */
    private class DeferredModelEventProcessor implements IDocumentListener {
        /**
         * Every queued event registers this listener on its document. All queued events must come
         * from one document, which becomes _curDoc on the first add.
         */
        public void addToQueue(DesignModelEvent.ItemEvent e) {
            _eventsToProcess.add(e);
            IDocument doc = e.item.getDesignModel().getTextProvider().getDocument();
            doc.addDocumentListener(this);
            if (_curDoc == null) {
                _curDoc = doc;
            } else {
                assert _curDoc == doc;
            }
        }

        /**
         * Must run on the UI thread. Queued items that have left their model are skipped by
         * addItem. The listener is detached and the queue emptied before the interaction events
         * are dispatched.
         */
        public void processQueue() {
            assert Display.getCurrent() != null;
            for (DesignModelEvent.ItemEvent e : _eventsToProcess) {
                addItem(e);
            }
            if (_curDoc != null)
                _curDoc.removeDocumentListener(this);
            _curDoc = null;
            _eventsToProcess.clear();
            dispatchQueuedEvents();
        }

        @Override
        public void documentAboutToBeChanged(DocumentEvent event) {
        }

        /**
         * The first change to the document after a deferred add flushes the whole queue.
         */
        @Override
        public void documentChanged(DocumentEvent event) {
            assert event.fDocument == _curDoc;
            assert !_eventsToProcess.isEmpty();
            processQueue();
        }

        private Queue<DesignModelEvent.ItemEvent> _eventsToProcess =
            new LinkedList<DesignModelEvent.ItemEvent>();
        private IDocument _curDoc = null;
    }

    /**
     * Interface for interpreting IDesignItems into Interactions metadata.
     */
    private abstract class AbstractBehaviorRepresentation {

        public void dispose() {}

        /**
         * Returns whether the item is relevant to interactions models.
         */
        public abstract boolean isRelevant(IDesignItem item);

        /**
         * Handles an addition of item. A representation will want to add an
         * instance of itself to the model if the event requires, and make sure
         * the model is put in a state where the behaviors can be rendered
         * (where that state is dependent on the representation).
         * 
         * It is the caller's responsibility to make sure that this is called
         * within an edit operation.
         */
        public void handleItemAdded(IDesignItem item) {}

        /**
         * Handles the removal of item. Like handleItemAdded, it can do whatever
         * it wants to the source model.
         * 
         * It is the caller's responsibility to make sure that this is called
         * within an edit operation.
         */
        public void handleItemRemoved(IDesignItem item) {}

        /**
         * Called right before the first behavior is added. Put the model in the
         * state it needs to be in to represent interactions. You should get
         * into that state here if your representation won't do it in
         * handleItemAdded.
         */
        public void handleFirstBehaviorAdded() throws ModelEditException {}

        /**
         * Returns a behavior of the appropriate to type for this representation
         * for the given event.
         */
        public abstract Behavior emptyBehavior(IComponentInstance source, String event);

        /**
         * Returns whether this representation understands prop.
         */
        protected abstract boolean canBuild(IMXMLProperty prop);

        /**
         * Builds the part of a behavior that returns the interactions to run in
         * this representation.
         */
        protected abstract Behavior build(IMXMLProperty prop);

        /**
         * Populates a behavior with Interactions.
         * 
         * @param newBeh The behavior to populate with Interactions.
         */
        private void populateBehavior(Behavior newBeh) {
            List<? extends Object> interactions =
                newBeh.potentialInteractions(cache);
            // Objects for which buildInteraction gives null are skipped.
            for (Object o : interactions) {
                Interaction i = newBeh.buildInteraction(o);
                if (i != null) {
                    newBeh.addChild(i);
                }
            }
        }

        /**
         * Returns whether the property is relevant, based on name.
         * 
         * @param prop The property to check.
         * @return true if the property is relevant, false otherwise.
         */
        protected boolean isRelevantProperty(IMXMLProperty prop) {
            return InteractionsModel.isRelevantProperty(prop.getPropertyName());
        }

        /**
         * Builds the behavior represented by prop if such a behavior can be
         * represented by the current model.
         * 
         * @param prop The property to build the behavior for.
         * @return The behavior if one could be built or null otherwise.
         */
        public Behavior buildBehavior(IMXMLProperty prop) {
            Behavior built = null;
            if (canBuild(prop)) {
                built = build(prop);
                if (built != null) {
                    populateBehavior(built);
                    // A behavior that gained no interactions is dropped, so callers get null
                    // rather than an empty behavior.
                    if (built.getContents().isEmpty()) {
                        // Don't create behaviors that can't do anything.
                        built = null;
                    }
                }
            }
            return built;
        }
    }

    private class FunctionBehaviorRepresentation extends AbstractBehaviorRepresentation {

        @Override
        public Behavior emptyBehavior(IComponentInstance source, String event) {
            return new FunctionBehavior(source, event);
        }

        @Override
        public boolean isRelevant(IDesignItem item) {
            if ((item instanceof IMXMLProperty
                    && isRelevantProperty((IMXMLProperty) item))
                    || getScriptTag().equals(item.getName())) {
                return true;
            }
            return false;
        }

        @Override
        public void handleItemAdded(IDesignItem item) {
            if (getScriptTag().equals(item.getName())) {
                synchronized (CMFactory.getLockObject()) {
                    // Build behaviors for all functions referenced by a property.
                    IClass cls = _model.getCodeModelClass(false);
                    ASDefinitionFilter memberFilter =
                        new ASDefinitionFilter(ClassificationValue.FUNCTIONS,
                                                SearchScopeValue.IMMEDIATE_MEMBERS,
                                                AccessValue.ALL, cls);
                    // Each immediate function member that some property references has that
                    // property's behavior rebuilt, under the code model lock.
                    for (IDefinition f : cls.getAllMembers(memberFilter)) {
                        IMXMLProperty prop =
                            InteractionUtils.getPropertyReferencingDefinition(f, _model);
                        if (prop != null) {
                            InteractionsModel.this.buildBehavior(prop.getComponent(), prop);
                        }
                    }
                }
            } else if (item instanceof IMXMLProperty) {
                IMXMLProperty prop = (IMXMLProperty) item;
                InteractionsModel.this.buildBehavior(prop.getComponent(), prop);
            }
        }

        public void handleItemRemoved(IDesignItem item) {
            if (getScriptTag().equals(item.getName())) {
                // Kill all behaviors that don't consist of custom code.
                for (Behavior b : getBehaviors()) {
                    // Relies on every behavior holding at least one child. Behaviors that start
                    // with custom code survive the loss of the script tag.
                    if (!(b.getContents().get(0) instanceof CustomCodeInteraction)) {
                        tearDownBehavior(b.getSource(), b.getEvent());
                    }
                }
            } else if (item instanceof IMXMLProperty) {
                IMXMLProperty prop = (IMXMLProperty) item;
                tearDownBehavior(prop.getComponent(), prop.getPropertyName());
            }
        }

        @Override
        public void handleFirstBehaviorAdded() throws ModelEditException {
            // Put a <fx:Script> block in if there isn't one.
            if (!hasScriptTag()) {
                _model.newRootLanguageTag(getScriptTag());
            }
        }

        @Override
        protected Behavior build(IMXMLProperty prop) {
            return new FunctionBehavior(prop);
        }

        @Override
        protected boolean canBuild(IMXMLProperty prop) {
            return true;
        }
        
        private XMLName getScriptTag() {
            return _model.getNamespaceHelper().getCoreLanguage().resolveScript();
        }

        private boolean hasScriptTag() {
            return !_model.findElementsByName(getScriptTag()).isEmpty();
        }
    }

    public InteractionsModel(IBaseMXMLModel model, InteractionType type) {
        _model = model;
        _inEdit = false;

        _listeners = new ArrayList<IInteractionListener>();
        // Registered before the initial visit below.
        _modelListener = new DeferredDesignModelListener(new DesignModelListener(), false);
        _itemsToBehaviors = new HashMap<IComponentInstance, List<Behavior>>();
        _idsToSequences = new HashMap<String, List<PlayActionSequenceInteraction>>();
        _interactions = new HashSet<Interaction>();

        _potentiallyDeletedBehaviors = new HashSet<Behavior>();
        _deferCodeEdits = false;
        _pendingCodeEdits = new LinkedList<InteractionsCodeEdit>();

        _eventsToSend = new LinkedList<InteractionEvent>();
        if (type == InteractionType.FUNCTION) {
            _interactionRep = new FunctionBehaviorRepresentation();
        } else if (type == InteractionType.INLINE) {
            // Inline interactions are not supported.
            assert false;
        }

        _model.addModelListener(_modelListener);
        // Do the initial read-in of the interactions.
        InteractionVisitor visitor = new InteractionVisitor(false);
        model.visit(visitor);
        // Ignore all events generated during the initial build.
        _eventsToSend.clear();
    }

    public void dispose() {
        // All listeners must be removed first. The model reference is cleared, so the object
        // cannot be used afterwards.
        assert _listeners.size() == 0;
        _interactionRep.dispose();
        _model.removeModelListener(_modelListener);
        _model = null;
    }

    public void addListener(IInteractionListener list) {
        _listeners.add(list);

        List<InteractionEvent> events = new ArrayList<InteractionEvent>();
        // A new listener gets one ADD event per existing behavior, possibly none. Interactions
        // inside behaviors are not listed separately.
        for (List<Behavior> behs : _itemsToBehaviors.values()) {
            for (Behavior b : behs) {
                events.add(new InteractionEventImpl(InteractionEvent.Type.ADD, b));
            }
        }
        list.handleEvents(events);
    }

    public void removeListener(IInteractionListener list) {
        _listeners.remove(list);
    }

    /**
     * Adds interaction as the last child of parent. If parent is not directly
     * managed by the InteractionsModel, it should be a Behavior.
     */
    public void addInteraction(Interaction i, InteractionContainer parent)
            throws ModelEditException {
        addInteraction(i, null, parent);
    }

    public void addInteraction(Interaction i, Interaction nextSibling, InteractionContainer parent)
            throws ModelEditException {
        assert i != null;
        assert _inEdit;
        // Move edits skip the added and removed hooks on both ends, since the same interaction is
        // taken out and put back.
        if (!_inMove) {
            i.added(this);
        }

        // Checked before anything new is registered, so the representation is set up only when the
        // model holds no behaviors at all.
        if (getBehaviors().isEmpty()) {
            _interactionRep.handleFirstBehaviorAdded();
        }
        InteractionsCodeEdit editToMake;
        InteractionEvent toDispatch;
        // Adding under a registered parent rewrites the whole owning behavior to code, not only
        // the new child.
        if (_interactions.contains(parent)) {
            // parent is partially managed by the InteractionsModel, just add
            // it.
            parent.insertChild(i, nextSibling);
            // i must be relevant to clients if parent is.
            addInteractionNode(i);
            editToMake = getParentBehavior(i).writeToCode();
            toDispatch = new InteractionEventImpl(InteractionEvent.Type.ADD, i);
        } else {
            // parent is unknown to InteractionsModel, so it should be a Behavior.
            assert parent instanceof Behavior;
            Behavior newBehavior = (Behavior) parent;
            // The child is attached before addBehavior, so the recursive registration of the
            // behavior's contents also registers i. In the other order the assertion on i below
            // fails.
            parent.addChild(i);
            addBehavior(newBehavior);
            editToMake = newBehavior.writeToCode();
            toDispatch = new InteractionEventImpl(InteractionEvent.Type.ADD, newBehavior);
        }
        assert _interactions.contains(parent);
        assert _interactions.contains(i);

        // The event and the code edit are only queued. Listeners see the event, and the source
        // changes, in endEdit.
        _eventsToSend.add(toDispatch);
        if (editToMake != null) {
            _pendingCodeEdits.add(editToMake);
        }
    }

    /**
     * Removes the interaction i. If this leaves its behavior without any leaf
     * interactions, the behavior is removed as well.
     */
    public void removeInteraction(Interaction i) throws ModelEditException {
        assert _inEdit;
        Interaction removed = i;
        if (!_inMove) {
            i.removed(this);
        }
        InteractionsCodeEdit editToMake = null;
        if (i instanceof Behavior) {
            Behavior b = (Behavior) i;
            removeBehavior(b);
            // In replace mode the source is not touched, and a behavior left without leaf
            // interactions is kept.
            if (!_inReplace) {
                editToMake = b.removeFromCode();
                if (editToMake != null) {
                    _pendingCodeEdits.add(editToMake);
                }
            }
        } else {
            Behavior ancestor = getParentBehavior(i);
            i.getParent().removeChild(i);
            removeInteractionNode(i);
            if (!_inReplace) {
                // A behavior whose remaining containers hold no leaf interaction is dropped. The
                // REMOVE event then names the behavior rather than i.
                if (hasLeafChildren(ancestor)) {
                    editToMake = ancestor.writeToCode();
                } else {
                    removeBehavior(ancestor);
                    editToMake = ancestor.removeFromCode();
                    removed = ancestor;
                }
            }
            if (editToMake != null) {
                _pendingCodeEdits.add(editToMake);
            }
        }

        InteractionEvent toDispatch = new InteractionEventImpl(InteractionEvent.Type.REMOVE, removed);
        _eventsToSend.add(toDispatch);
    }

    /**
     * Returns the live internal list, or an immutable empty list when comp has no behaviors.
     */
    public List<Behavior> getBehaviors(IComponentInstance comp) {
        if (_itemsToBehaviors.containsKey(comp)) {
            return _itemsToBehaviors.get(comp);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns a fresh copy, so callers may tear down behaviors while iterating it.
     */
    public List<Behavior> getBehaviors() {
        List<Behavior> toReturn = new ArrayList<Behavior>();
        for (List<Behavior> behs : _itemsToBehaviors.values()) {
            toReturn.addAll(behs);
        }
        return toReturn;
    }

    public IBaseMXMLModel getBaseModel() {
        return _model;
    }

    public void beginEdit() {
        this.beginEdit(false, false);
    }

    /**
     * Edits don't nest, and all queues must be empty on entry. Each call must be paired with
     * endEdit, which closes the undo transaction and the edit batch.
     */
    public void beginEdit(boolean inMove, boolean inReplace) {
        assert !_inEdit;
        _inEdit = true;
        _inMove = inMove;
        _inReplace = inReplace;

        assert _eventsToSend.isEmpty();
        assert _potentiallyDeletedBehaviors.isEmpty();
        assert _pendingCodeEdits.isEmpty();

        ThermoUndoSystem.getInstance().beginUndoTransaction("Interactions");
        _model.beginEditBatch();
    }

    /**
     * Sets the edit mode of the model.
     * 
     * Useful if you've had a sequence of interaction edits that didn't modify
     * the code, but don't expect subsequent ones to be so well-behaved.
     */
    public void setEditMode(boolean move, boolean replace) {
        // Only valid inside an edit; endEdit resets both flags.
        assert _inEdit;
        _inMove = move;
        _inReplace = replace;
    }

    // Flushes the interactions edit queue.
    // Changes to the model should be contained within this block,
    // or they might not be reflected in the model yet.
    public void endEdit() {
        assert _inEdit;
        _inEdit = false;
        _inReplace = false;
        _inMove = false;

        // Listeners get the queued events before the model batch is closed and before code edits
        // are written.
        dispatchQueuedEvents();
        try {
            _model.endEditBatch();
            // With deferral on, the edits stay queued until doDeferredCodeEdits.
            if (!_deferCodeEdits) {
                doCodeEdits();
            }
        } catch (BadLocationException e) {
            GlobalLog.log("Error writing interactions", e);
        } finally {
            // The undo transaction opened in beginEdit is closed even when a code edit fails.
            ThermoUndoSystem.getInstance().endUndoTransaction();
        }
    }

    public List<PlayActionSequenceInteraction> getReferencingInteractions(String sequenceID) {
        if (_idsToSequences.containsKey(sequenceID))
            return _idsToSequences.get(sequenceID);
        return Collections.emptyList();
    }

    public void rebuild() {
        InteractionVisitor removingVisitor = new InteractionVisitor(true);
        _model.visit(removingVisitor);
        // The removing visitor only marks behaviors for deletion; they are removed here, so the
        // maps are empty before the rebuild. The REMOVE and ADD events go out together at the end.
        cleanRemovedBehaviors();
        assert _itemsToBehaviors.isEmpty();
        assert _interactions.isEmpty();

        InteractionVisitor addingVisitor = new InteractionVisitor(false);
        _model.visit(addingVisitor);
        dispatchQueuedEvents();
    }

    public Behavior emptyBehavior(IComponentInstance source, String event) {
        return _interactionRep.emptyBehavior(source, event);
    }

    public void setDeferCodeEdits(boolean value) {
        _deferCodeEdits = value;
    }

    public void doDeferredCodeEdits() throws BadLocationException {
        assert _deferCodeEdits;
        doCodeEdits();
    }

    /**
     * Clients can use this method to get the itemCreationPolicies needed by
     * existing Interactions and set them as necessary to have
     * visible-but-not-immediately-created items work correctly with
     * interactions. If we don't have any, they will be removed.
     */
    public void setItemCreationPolicies() throws ModelEditException {
        final Set<String> referencedCompIDs = new HashSet<String>();
        // First find references in transitions, videos and conditionals.
        for (Interaction i : _interactions) {
            if (i instanceof PlayTransitionInteraction) {
                PlayTransitionInteraction trans = (PlayTransitionInteraction) i;
                if (trans.getTarget().type == InteractionTarget.Type.COMPONENT) {
                    referencedCompIDs.add(trans.getTarget().targetID);
                }
            }
            if (i instanceof VideoInteraction) {
                VideoInteraction vid = (VideoInteraction) i;
                if (vid.getTarget().type == InteractionTarget.Type.COMPONENT) {
                    referencedCompIDs.add(vid.getTarget().targetID);
                }
            }
            if (i instanceof ConditionalInteraction) {
                ConditionalInteraction cond = (ConditionalInteraction) i;
                if (cond.getTarget() != null) {
                    referencedCompIDs.add(cond.getTarget());
                }
            }
        }
        
        // Now, find any members referenced in script.
        synchronized (CMFactory.getLockObject()) {
            IClass cls = _model.getCodeModelClass(false);
            if (cls != null) {
                IInteractionDefinitionHelper helper =
                    InteractionsManager.getInstance().getDefinitionHelper();
                referencedCompIDs.addAll(InteractionUtils.getMembersReferencedByGetters(cls, helper));
            }
        }

        List<IBaseMXMLProperty> creationPolicies = getCreationPolicies(_model);
        List<IState> states = ((IBaseComponentInstance) _model.getRoot()).getStates();
        
        Set<String> stateStrings = CollectionsUtil.setMap(states, new IMapFunction<IState, String>() {
            @Override
            public String apply(IState input) {
                return input.getStateName();
            }
        });

        Set<IBaseComponentInstance> processedComps = new HashSet<IBaseComponentInstance>();
        Set<IBaseComponentInstance> compsWithCreationPolicies = new HashSet<IBaseComponentInstance>();
        // An ID with no matching item gives null, which checkCreationPolicy ignores.
        for (String id : referencedCompIDs) {
            IBaseComponentInstance comp =
                (IBaseComponentInstance) _model.findItemByID(id);

            checkCreationPolicy(comp, stateStrings, processedComps, compsWithCreationPolicies);
        }

        // Now delete the itemCreationPolicies that are no longer needed.
        for (IBaseMXMLProperty prop : creationPolicies) {
            if (!compsWithCreationPolicies.contains(prop.getComponent())) {
                prop.remove();
            }
        }
    }

    private void checkCreationPolicy(IBaseComponentInstance comp,
                                     Set<String> stateStrings,
                                     Set<IBaseComponentInstance> processedComps,
                                     Set<IBaseComponentInstance> compsWithCreationPolicies)
            throws ModelEditException {
        if (comp == null)
            return;
        if (processedComps.contains(comp))
            return;

        IBaseMXMLItem parent = getCompParent(comp);
        if (parent != null) {
            IBaseComponentInstance parentComp = (IBaseComponentInstance) parent;

            // A component included in fewer states than its parent component needs immediate
            // creation. For example, with states A, B and C, a child included only in A under a
            // parent in all three gets itemCreationPolicy="immediate". The parent is then checked
            // the same way, up to the root.
            if (comp.getIncludedStates(stateStrings).size()
                    < parentComp.getIncludedStates(stateStrings).size()) {
                comp.setProperty("itemCreationPolicy", "immediate");
                compsWithCreationPolicies.add(comp);
            }
            checkCreationPolicy(parentComp, stateStrings, processedComps, compsWithCreationPolicies);
        } else if (comp.getIncludedStates(stateStrings).size() < stateStrings.size()) {
            comp.setProperty("itemCreationPolicy", "immediate");
            compsWithCreationPolicies.add(comp);
        }
        
        // Marking components processed means an ancestor shared by several referenced components
        // is checked only once.
        processedComps.add(comp);
    }

    private IBaseComponentInstance getCompParent(IBaseMXMLItem item) {
        IBaseComponentInstance compParent = null;
        // Skips non-component items such as properties, and returns null when no ancestor is a
        // component.
        while (item.getParent() != null) {
            if (item.getParent() instanceof IBaseComponentInstance) {
                compParent = (IBaseComponentInstance) item.getParent();
                break;
            }
            item = item.getParent();
        }
        return compParent;
    }

    /**
     * Returns a list of properties of components that have
     * itemCreationPolicies set on them.
     * 
     * @param model The model to search.
     * @return The set of all itemCreationPolicy properties.
     */
    private static List<IBaseMXMLProperty> getCreationPolicies(IBaseMXMLModel model) {
        final List<IBaseMXMLProperty> policies = new ArrayList<IBaseMXMLProperty>();
        model.visit(new IDesignModelVisitor() {
            @Override
            public void preVisit(IDesignItem item) {
            }

            @Override
            public void postVisit(IDesignItem item) {
                // Every property named itemCreationPolicy anywhere in the model is collected.
                if (item instanceof IBaseMXMLProperty) {
                    IBaseMXMLProperty prop = (IBaseMXMLProperty) item;
                    if (prop.getPropertyName().equals("itemCreationPolicy")) {
                        policies.add(prop);
                    }
                }
            }
        });
        return policies;
    }

    // Helpers for behavior representations

    static boolean isRelevantProperty(String propName) {
        return RELEVANT_PROPS.contains(propName);
    }

    static Set<String> getRelevantProperties() {
        return RELEVANT_PROPS;
    }

    // Private methods

    // Primary interface with InteractionsListeners.
    private void dispatchEvents(List<InteractionEvent> events) {
        // Every listener receives the same list instance.
        for (IInteractionListener list : _listeners) {
            list.handleEvents(events);
        }
    }

    // Converts the _eventsToSend to a list and lets listeners deal with it.
    private void dispatchQueuedEvents() {
        // Drains the queue in arrival order. Listeners are called even when nothing is queued.
        List<InteractionEvent> events = new ArrayList<InteractionEvent>();
        while (!_eventsToSend.isEmpty()) {
            events.add(_eventsToSend.remove());
        }
        dispatchEvents(events);
    }

    // Applies the queued code edits and syncs the text provider to source.
    private void doCodeEdits() throws BadLocationException {
        synchronized (CMFactory.getLockObject()) {
            // Edits run in queue order, and each is taken off the queue before it runs.
            for (; !_pendingCodeEdits.isEmpty(); _pendingCodeEdits.remove().doEdit())
                ;
        }
        // Runs outside the code model lock, after all queued edits are applied.
        _model.getTextProvider().syncToSource();
    }

    /*
     * Registers beh under its source component and adds it and its contents
     * to the managed interactions.
     */
    private void addBehavior(Behavior beh) {
        assert !_interactions.contains(beh);
        assert !(_itemsToBehaviors.containsKey(beh.getSource()) && _itemsToBehaviors.get(
                beh.getSource()).contains(beh));
        assert beh.getSource() instanceof IBaseMXMLItem;
        // At most one behavior per source and event; the loop below checks this only when
        // assertions are enabled.
        if (!_itemsToBehaviors.containsKey(beh.getSource())) {
            _itemsToBehaviors.put(beh.getSource(), new ArrayList<Behavior>());
        }
        for (Behavior b : _itemsToBehaviors.get(beh.getSource())) {
            assert !(b.getEvent().equals(beh.getEvent()));
        }
        _itemsToBehaviors.get(beh.getSource()).add(beh);

        addInteractionNode(beh);

        assert _itemsToBehaviors.containsKey(beh.getSource());
        assert _itemsToBehaviors.get(beh.getSource()).contains(beh);
        assert _interactions.contains(beh);
    }

    /*
     * Removes all the interactions rooted at b from the managed interactions
     * and removes b itself from the relevant behavior list.
     * 
     * This may leave the model in an inconsistent state; making it clean is
     * the responsibility of calling methods.
     */
    private void removeBehavior(Behavior b) {
        assert _itemsToBehaviors.get(b.getSource()).contains(b);
        assert _interactions.contains(b);
        for (Interaction i : b.getContents()) {
            removeInteractionNode(i);
        }

        _interactions.remove(b);

        _itemsToBehaviors.get(b.getSource()).remove(b);
        // A source whose last behavior is gone is dropped from the map, so the map never holds an
        // empty list.
        if (_itemsToBehaviors.get(b.getSource()).isEmpty()) {
            _itemsToBehaviors.remove(b.getSource());
        }

        assert !_interactions.contains(b);
        assert !(_itemsToBehaviors.containsKey(b.getSource()) && _itemsToBehaviors.get(
                b.getSource()).contains(b));
    }

    /**
     * Adds i and all its descendants to the managed interactions and records
     * any action sequence references.
     * 
     * @param i
     */
    private void addInteractionNode(Interaction i) {
        assert !_interactions.contains(i);
        _interactions.add(i);
        if (i instanceof InteractionContainer) {
            InteractionContainer con = (InteractionContainer) i;
            for (Interaction child : con.getContents()) {
                addInteractionNode(child);
            }
        }
        if (i instanceof PlayActionSequenceInteraction) {
            String seqID = ((PlayActionSequenceInteraction) i).getSequenceID();
            if (!_idsToSequences.containsKey(seqID)) {
                _idsToSequences.put(seqID, new ArrayList<PlayActionSequenceInteraction>());
            }
            _idsToSequences.get(seqID).add((PlayActionSequenceInteraction) i);
        }
        assert _interactions.contains(i);
    }

    private void removeInteractionNode(Interaction i) {
        assert _interactions.contains(i);

        _interactions.remove(i);
        if (i instanceof PlayActionSequenceInteraction) {
            PlayActionSequenceInteraction seq = (PlayActionSequenceInteraction) i;
            assert _idsToSequences.containsKey(seq.getSequenceID());
            _idsToSequences.get(seq.getSequenceID()).remove(seq);
            // Likewise, a sequence ID with no remaining references is dropped.
            if (_idsToSequences.get(seq.getSequenceID()).isEmpty()) {
                _idsToSequences.remove(seq.getSequenceID());
            }
        }

        if (i instanceof InteractionContainer) {
            InteractionContainer con = (InteractionContainer) i;
            for (Interaction child : con.getContents()) {
                removeInteractionNode(child);
            }
        }
        assert !_interactions.contains(i);
    }

    // Interprets toBeModified as a ItemEvent.REMOVE, then removes it
    private void handleAboutToBeModified(ItemEvent e) {
        handleRemoved(e);
    }

    // Interprets the about to be deleted things in e as interactions and tears
    // down the exposed interactions for the model.
    private void handleRemoved(ItemEvent e) {
        // Tear-down is deferred; behaviors are actually removed in cleanRemovedBehaviors.
        InteractionVisitor visitor = new InteractionVisitor(true);
        e.item.visit(visitor);
    }

    // Interprets e as an insert of code.
    // Should only act when the source editor and the designerTextProvider are
    // synced; otherwise, the event is queued until the document changes.
    private void handleAdded(ItemEvent e) {
        if (shouldDeferAddProcessing(e)) {
            _eventProcessor.addToQueue(e);
        } else {
            // Queued adds are flushed before this one, so items are added in the order their
            // events arrived. An item no longer in its model is skipped, and the queue is left as
            // it is.
            if (e.item.getDesignModel().contains(e.item)) {
                _eventProcessor.processQueue();
                addItem(e);
            }
        }
    }

    // Processes contents of e as add, if the item is still in its model.
    private void addItem(ItemEvent e) {
        // The item may have left its model while its event was queued.
        if (e.item.getDesignModel().contains(e.item)) {
            InteractionVisitor visitor = new InteractionVisitor(false);
            e.item.visit(visitor);
        }
    }

    private boolean shouldDeferAddProcessing(ItemEvent e) {
        ITextProvider text = e.item.getDesignModel().getTextProvider();
        // Without an attached document there is nothing to wait for, so adds are processed at
        // once.
        if (text.getDocument() != null) {
            String modelText = text.getText();
            String docText = text.getDocument().get();

            // The length test is a cheap check before the full compare. Any difference in length
            // or content means the model text and the editor document are out of step, so the add
            // is deferred.
            if (modelText.length() == docText.length()) {
                if (modelText.equals(docText)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /*
     * Builds up a behavior that represents prop, and tears down the current
     * behavior if any exists. The interactions from the applicable behavior are
     * added automatically. If no interactions represent the behavior and the
     * existing behavior contains custom code, removes the behavior.
     * 
     * Does not make changes to the model.
     */
    private void buildBehavior(IComponentInstance source, IMXMLProperty prop) {
        Behavior beh;
        // Events the component type does not support always get a custom-code behavior, so beh is
        // never null on that path.
        if (getSupportedEventsForType(source.getAsClass()).contains(
                prop.getName().getName())) {
            beh = _interactionRep.buildBehavior(prop);
        } else {
            // Fallback for unsupported events: represent them as custom code.
            beh = emptyBehavior(source, prop.getName().getName());
            beh.addChild(new CustomCodeInteraction());
        }

        // If nothing could be built, an existing behavior is removed only when its first child is
        // custom code. Otherwise it is left in place.
        Behavior modelBehavior = findBehavior(source, prop.getPropertyName());
        if (beh != null) {
            // We have something we can generate behaviors for. Get the new
            // behavior in shape.
            if (modelBehavior != null) {
                removeBehavior(modelBehavior);
                _eventsToSend.add(new InteractionEventImpl(InteractionEvent.Type.REMOVE,
                                                           modelBehavior));
            }
            addBehavior(beh);
            _eventsToSend.add(new InteractionEventImpl(InteractionEvent.Type.ADD, beh));
        } else if (modelBehavior != null
                && (((Interaction) modelBehavior.getContents().get(0)).isCustom())) {
            // All that's attached to prop is custom code -- just remove it.
            removeBehavior(modelBehavior);
            _eventsToSend.add(new InteractionEventImpl(InteractionEvent.Type.REMOVE,
                                                       modelBehavior));
        }
    }

    private void tearDownBehavior(IComponentInstance source, String event) {
        Behavior toRemove = findBehavior(source, event);
        if (toRemove != null) {
            // Remove the behavior later, if at all -- a following add event
            // may rebuild the same interaction.
            _potentiallyDeletedBehaviors.add(toRemove);
        }
    }

    /**
     * REMOVE events are queued here but not dispatched; the caller dispatches them.
     */
    private void cleanRemovedBehaviors() {
        // Actually remove any behaviors in _potentiallyDeletedBehaviors
        for (Behavior toRemove : _potentiallyDeletedBehaviors) {
            removeBehavior(toRemove);
            // No code edit -- the code is already gone.
            _eventsToSend.add(new InteractionEventImpl(InteractionEvent.Type.REMOVE, toRemove));
        }
        _potentiallyDeletedBehaviors.clear();
    }

    // Convenience methods
    private Behavior getParentBehavior(Interaction i) {
        // Walks up the parents, so i must sit under a Behavior.
        if (i instanceof Behavior) {
            return (Behavior) i;
        } else {
            return getParentBehavior(i.getParent());
        }
    }

    /**
     * Only non-container children count as leaves. For example, a behavior holding one empty
     * container gives false.
     */
    private boolean hasLeafChildren(InteractionContainer i) {
        for (Interaction child : i.getContents()) {
            if (child instanceof InteractionContainer) {
                if (hasLeafChildren((InteractionContainer) child)) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private Behavior findBehavior(IComponentInstance src,
                                  String event) {
        List<Behavior> behs = getBehaviors(src);

        for (Behavior b : behs) {
            if (b.getEvent().equals(event)) {
                return b;
            }
        }
        return null;
    }
}
