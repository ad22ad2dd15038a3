/*
 * Turns the parsed body of an event handler function into an Interaction tree by visiting its code
 * elements. generate parses and validates the function, then walks its element tree with this
 * visitor. Each element that isn't passed over is offered to an ordered list of generators, and
 * the first that recognizes it appends a matching Interaction to the current insertion container.
 * An if element makes its conditional the insertion container until postVisit resets it to the
 * root, so the branch's statements nest under the condition. The fields context, helper, varMap,
 * root and currentInsertionRoot are set in generate before the walk and read by the generators;
 * code that fails parsing or validation yields a CustomCodeInteraction instead.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.as.core.code.ElementParser;
import com.adobe.flexide.as.core.code.IBlockElement;
import com.adobe.flexide.as.core.code.IElementVisitor;
import com.adobe.flexide.as.core.code.IFunctionCallElement;
import com.adobe.flexide.as.core.code.IIfElement;
import com.adobe.flexide.as.core.code.IMemberAccessElement;
import com.adobe.flexide.as.core.code.IMemberAssignmentElement;
import com.adobe.flexide.as.core.document.IElement;
import com.adobe.flexide.as.core.document.IVariableElement;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.flexide.fcproject.validator.InteractionValidator;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

public class InteractionGenerator implements IElementVisitor {

    /**
     * Generators are tried in list order by visit, and the first one that returns true claims the
     * element, so one element never yields two interactions.
     */
    private List<Generator> generators;
    {
        generators = new ArrayList<Generator>();
        // An assignment to a member becomes a PlayTransitionInteraction whose target is classified
        // by getInteractionTarget and whose value is the assigned string literal.
        generators.add(new Generator() {
	           public boolean generate(IElement elem) {
	                if(elem instanceof IMemberAssignmentElement) {
	                    InteractionTarget target = getInteractionTarget((IMemberAccessElement)elem);
	                    add(new PlayTransitionInteraction(target, InteractionUtils.getStringLiteralValue(((IMemberAssignmentElement)elem).getValue())));
	                    return true;
	                }
	                return false;
	            }
        });
        generators.add(new Generator() {
            public boolean generate(IElement elem) {
                // A "play" call that is not a video operation becomes a
                // PlayActionSequenceInteraction on the called object's target ID; a video "play"
                // is left for the next generator.
                if(elem instanceof IFunctionCallElement &&
                        "play".equals(((IFunctionCallElement)elem).getMember()) &&
                        !InteractionUtils.isVideoOperation((IMemberAccessElement)elem, helper, context)) {
                    String targetID = InteractionUtils.getTargetID((IMemberAccessElement)elem);
                    add(new PlayActionSequenceInteraction(targetID));
                    return true;
                }
                return false;
            }});
        generators.add(new Generator() {
            public boolean generate(IElement elem) {
                // Video calls map play, stop and pause to VideoInteraction actions; any other
                // member returns false so the element falls through to the later generators.
                if(elem instanceof IFunctionCallElement) {
                    IMemberAccessElement mem = (IMemberAccessElement) elem;
                    if(InteractionUtils.isVideoOperation(mem, helper, context)) {
                        InteractionTarget target = getInteractionTarget((IMemberAccessElement)elem);
                        String op = mem.getMember();
                        VideoInteraction.Action action;
                        if("play".equals(op))
                            action = VideoInteraction.Action.PLAY;
                        else if("stop".equals(op))
                            action = VideoInteraction.Action.STOP;
                        else if("pause".equals(op))
                            action = VideoInteraction.Action.PAUSE;
                        else 
                            return false;
                        add(new VideoInteraction(target, action));
                        return true;
                    }
                 }
                return false;
            }});
        generators.add(new Generator() {
            public boolean generate(IElement elem) {
                if(elem instanceof IFunctionCallElement) {
                    IFunctionCallElement func = (IFunctionCallElement)elem;
                    if(InteractionUtils.isGotoURL(func)) {
                        // The goto-URL arguments are read by position: the first argument is a
                        // call (urlRequest) whose first argument is a call (encodeURI) whose first
                        // argument literal is the URL, and the second argument's literal is the
                        // window name.
                        Iterator<? extends IFunctionCallElement.IArgument> argI = func.getArguments().iterator();
                        IFunctionCallElement urlRequest = argI.next().getFunctionCall();
                        IFunctionCallElement encodeURI = urlRequest.getArguments().iterator().next().getFunctionCall();
                        String url = encodeURI.getArguments().iterator().next().getLiteralValue();
                        String window = argI.next().getLiteralValue();
                        add(new GoToURLInteraction(InteractionUtils.getStringLiteralValue(url), InteractionUtils.getStringLiteralValue(window)));
                        return true;
                    }
                }
               return false;
            }});
        generators.add(new Generator() {
            public boolean generate(IElement elem)  {
                if(elem instanceof IIfElement) {
                    IIfElement ifElem = (IIfElement)elem;
                    IMemberAccessElement member = ifElem;
                    String id = null;
                    // When the condition does not test currentState or selectedIndex directly, the
                    // tested name is a variable; varMap supplies the member access it was assigned
                    // from, and that element provides both the target ID and the member checked
                    // for selectedIndex below.
                    if(!"currentState".equals(ifElem.getMember()) && !"selectedIndex".equals(ifElem.getMember())) {
                        member = varMap.get(ifElem.getMember());
                        id = InteractionUtils.getTargetID(member);
                    } else
                        id = InteractionUtils.getTargetID(ifElem);
                    String state = InteractionUtils.getStringLiteralValue(ifElem.getValue());
                    ConditionalInteraction cond = new ConditionalInteraction(id, state);
                    // For selectedIndex the compared value becomes the list index, e.g. a value of
                    // "2" gives setListIndex(2); text that is not an integer makes parseInt throw
                    // NumberFormatException.
                    if("selectedIndex".equals(member.getMember())) {
                        cond.setListIndex(Integer.parseInt(ifElem.getValue()));
                    }
                    add(cond);
                    // Making the conditional the insertion container puts the statements inside
                    // the if under it as children; postVisit sets the root back afterwards.
                    currentInsertionRoot = cond;
                    return true;
                }
                return false;
            }});
    }
    
    /**
     * Maps variable names to the member access each was assigned from; it is filled from the
     * validator in generate and read only by the if generator.
     */
    private Map<String, IMemberAccessElement> varMap;
    
    /**
     * The class that contains the generated Interaction.
     * 
     */
    private IClass context;
    /**
     * The place to put the final Interaction
     */
    private InteractionContainer root;
    /**
     * An interface used in the case that the Interaction is
     * a context that isn't the insertionRoot (e.g. an if)
     */
    private InteractionContainer currentInsertionRoot;
    
    /**
     * Interaction definition helper to get type info about components.
     */
    private IInteractionDefinitionHelper helper;
    
    /**
     * Holds the code-model lock for the whole generation. context is set here from the property's
     * model class, but the IFunction overload replaces it with the function's enclosing class
     * whenever the function is found.
     */
    public Interaction generate(IMXMLProperty prop, IInteractionDefinitionHelper helper, InteractionUtils.InteractionsReferenceCache cache) {
        synchronized (CMFactory.getLockObject()) 
        {
            context = prop.getModel().getCodeModelClass(false);
			IFunction func = InteractionUtils.getFuncForProperty(prop);
			
			return generate(func, helper, cache);
        }
    }
    
	/**
	 * Returns a CustomCodeInteraction for a null function, an unsuccessful parse, or code the
	 * validator rejects; only accepted code is walked into a BlockInteractionContainer.
	 */
	public Interaction generate(IFunction func, IInteractionDefinitionHelper helper, InteractionUtils.InteractionsReferenceCache cache) {
	    if(func != null) {
	        context = (IClass)func.getAncestorOfType(IClass.class);
	        ElementParser.ElementParseResult result = parse(func);
	        if(result.status == ElementParser.ParseResult.SUCCESS) {
	            InteractionValidator validator = new InteractionValidator();
	            // good news, you have a good interaction
	            if(validator.valid(result.root, func, helper, cache)) {
	                // varMap, root, currentInsertionRoot and helper must all be set before accept,
	                // because the generators and getInteractionTarget read them during the walk.
	                this.varMap = validator.getVariableMap();
	                root = new BlockInteractionContainer();
	                currentInsertionRoot = root;
	                this.helper = helper;
	                result.root.accept(this);
	                return root;
	            }
	        }
	    }
	    return new CustomCodeInteraction();
	}
	
	public ElementParser.ElementParseResult parse(IDefinition def) {
	    ElementParser parser = new ElementParser();
	    return parser.parse(def);
	}
	
	/**
	 * Classifies a target in priority order: the enclosing class itself is CONTEXT, an Application
	 * subclass is APPLICATION, a target reached through an ID chain is built from that chain with
	 * its class name and video source, and anything else is a COMPONENT named by its target ID.
	 */
	private InteractionTarget getInteractionTarget(IMemberAccessElement elem) {
		InteractionUtils.ITarget iTarget = InteractionUtils.getTargetType(elem, helper, context);
		IClass target = iTarget.getCMClass();
		InteractionTarget toReturn;
		if(context.equals(target)) {
		    toReturn = new InteractionTarget(InteractionTarget.Type.CONTEXT);
		} else if(target != null && target.isInstanceOf("spark.components.Application")) {
		    toReturn = new InteractionTarget(InteractionTarget.Type.APPLICATION);
		} else if(iTarget.getIDChain() != null) {
			String source = getSourceFromChain(iTarget.getIDChain());
			toReturn = new InteractionTarget(iTarget.getIDChain(), iTarget.getCMClass().getQualifiedName(), source);
		} else {
		    toReturn = new InteractionTarget(InteractionTarget.Type.COMPONENT, InteractionUtils.getTargetID(elem));
		}
		
		// The target can be null if the target ID refers to a variable that hasn't
		// been defined in the current ActionScript context - e.g.:
		// <mx:Script>
		//    private function blah() {var btn:Button; btn.label = "Foo"}</mx:Script>
		// <mx:Button x="10" id="myButton">
		//    <mx:click>myButton.label = "Bar"</mx:click.
		// </mx:Button>
		// The generation here will fail because the myButton IDWord has no CM  
		// definition known by InteractionUtils.  
        return toReturn;
    }

    /**
     * Resolves the chain from the application root class. Each ID except the last is looked up as
     * an immediate member variable, and the search moves to that variable's type, staying in the
     * same class if the type doesn't resolve. The last ID is then found as an item in the MXML
     * model of the final class's definition file. Example: ["a","b"] looks up member a on the
     * application class, moves to a's type, then finds item b in that type's file.
     */
    public static String getSourceFromChain(List<String> idChain) {
        IDesignModel context = UIModel.getInstance().getCurrentMXMLModel();
        synchronized (CMFactory.getLockObject())
        {
	        IProject cmProject = CMFactory.getManager().getProjectForFile(context.getTextProvider().getFile().getLocation());
	        IClass appClass = (IClass)cmProject.getApplicationRoot();
	        IClass containingContext = appClass;
	        ASDefinitionCache cache = new ASDefinitionCache();
	        String lastID = idChain.get(idChain.size()-1);
	        for(int i = 0; i < idChain.size() - 1; i++) {
	            IVariable def = ((IVariable)containingContext.getMemberByName(idChain.get(i), getMemberFilter(containingContext)));
	
	            // A missing intermediate member gives null, unlike the "" returned when the leaf
	            // item is absent or is not a video component.
	            if(def == null) return null;
	            IClass tClass = (IClass)def.resolveVariableType(cache);
	            if(tClass != null)
	                containingContext = tClass;
	        }
	        IFile defFile = ModelUtils.getDefinitionFile(context.getContext(), containingContext.getQualifiedName());
	        IBaseMXMLModel leafModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(defFile);
	        IMXMLItem videoInstance = leafModel.findItemByID(lastID);
	        if(videoInstance != null) {
	            // Only VideoPlayer and VideoDisplay items report their "source" property; every
	            // other case ends at the "" below.
	            if(videoInstance.isInstanceOf("spark.components.VideoPlayer") ||
	               videoInstance.isInstanceOf("spark.components.VideoDisplay")) {
	                return videoInstance.getChildProperty("source").getStringValue();
	            }
	        }
        }
        return "";
    }
	
	/**
	 * Matches members of every classification and access level, but only those declared directly
	 * in the given class.
	 */
	private static ASDefinitionFilter getMemberFilter(IClass containingClass) {
	    return new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.ALL, 
				ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, 
				ASDefinitionFilter.AccessValue.ALL, 
				containingClass);
	}
	
	/**
	 * Appends to whichever container is current: the root block, or the open conditional while the
	 * walk is inside an if.
	 */
	private void add(Interaction i) {
	    currentInsertionRoot.addChild(i);
	}
	
	/**
	 * Runs after an if's children have been visited and returns insertion to the root block.
	 */
	public void postVisit(IElement elem) {
        if(elem instanceof IIfElement)
            currentInsertionRoot = root;
    }

    public boolean visit(IElement elem) {
        // Blocks other than ifs, and variable declarations, return true without adding any
        // interaction of their own.
        if((elem instanceof IBlockElement && !(elem instanceof IIfElement)) || elem instanceof IVariableElement) // ignore blocks
            return true;
        for(Generator g : generators) {
            if(g.generate(elem)) {
                return true;
            }
            
        }
        // No generator recognized the element, so it is logged as fatal and nothing is added for
        // it.
        GlobalLog.logFatal("InteractionGenerator unable to generate interaction");
        return false;
    }

    /**
     * Each entry in generators implements this and returns true only when it has added an
     * interaction for the element.
     */
    private interface Generator {
        boolean generate(IElement elem);
    }
}
