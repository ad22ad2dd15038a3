package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.IASKeywordConstants;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.as.core.document.IFunctionElement;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;

/**
 * These code edits do the work of the interactions manager in writing
 * out changes to function definitions.
 * <BR><BR>
 * The factory methods of this class return an InteractionsCodeEdit object
 * which can be used to do the actual modification to the model. 
 */
abstract class InteractionsCodeEdit{
    /**
     * Do the modification required by the code edit. 
     * @throws BadLocationException
     */
    abstract void doEdit() throws BadLocationException;
    
    /**
     * Returns an edit that will write the given function name to the
     * model of the behavior's source
     * 
     * @param funcName  Function that is to be written
     * @param toWrite Behavior that represents the function
     */
    static InteractionsCodeEdit writeFunction(String funcName, Behavior toWrite){
        return new WriteFunctionCodeEdit(funcName, toWrite);
    }

    /**
     * Returns a getter function w/ the given function name that
     * returns the given type and function body
     * 
     * @param getterName - Name of the getter function to write
     * @param returnType - Type of object to be returned by the getter
     * @param body - Function body for this getter
     */
    static InteractionsCodeEdit writeGetter(String getterName, String returnType, String body, List<IBaseMXMLModel> affectedModels){
        return new WriteGetterCodeEdit(getterName, returnType, body, affectedModels);
    }
    
    /**
     * Returns an edit that will delete the given function name from the
     * given model. This also deletes the newline before and after the 
     * function definition.
     * 
     * @param funcName Function that is to be deleted
     * @param model The model from which the function should be deleted
     */
    static InteractionsCodeEdit deleteFunction(String funcName, IMXMLModel model){
        return new DeleteFunctionCodeEdit(funcName, model);
    }
    
    /**
     * Matches only functions declared directly on cls, searched with protected access. Callers
     * handle a null result as "not present".
     */
    private IDefinition findFunctionDefinition(String funcName, IClass cls){
        ASDefinitionFilter filter = new ASDefinitionFilter(
                ASDefinitionFilter.ClassificationValue.FUNCTIONS, 
                ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, 
                ASDefinitionFilter.AccessValue.PROTECTED, 
                cls);
        return cls.getMemberByName(funcName, filter);
    }
    
    private static class WriteFunctionCodeEdit extends InteractionsCodeEdit{
        private String            _funcToWrite;
        private Behavior        _behaviorToWrite;
        
        /**
         * This edit will write the given function in the given model
         */
        private WriteFunctionCodeEdit(String funcToWrite, Behavior behaviorToWrite){
            _funcToWrite = funcToWrite;
            _behaviorToWrite = behaviorToWrite;
        }

        /**
         * Do this edit. An existing function body is replaced with a raw
         * text replace on the document rather than through the parse tree.
         */
        void doEdit() throws BadLocationException {
            IMXMLModel model = _behaviorToWrite.getSource().getModel();
            IDefinition runTransFuncDef = super.findFunctionDefinition(_funcToWrite, model.getCodeModelClass(false));
            MXMLDocument doc = (MXMLDocument)model.getTextProvider().getDocument();
            
            if (runTransFuncDef == null){
                String newFuncEdit = FunctionInteractionParser.generate(_behaviorToWrite, false);
                                
                // This function doesn't exist so we create it and add it
                IFunctionElement func = doc.createFunctionElement();
                func.setName(_funcToWrite);
                func.setReturnType(IASKeywordConstants.VOID);
                func.addModifier(IASKeywordConstants.PROTECTED);
                func.setBody(newFuncEdit);
                IRegion funcRegion = doc.insertFunction(func, 1);
                assert (funcRegion != null);
            } else {
                String newFuncEdit = FunctionInteractionParser.generate(_behaviorToWrite, true);
                
                // The text covers the whole definition span. If it contains no '{', offsetToBrace
                // is -1 and the replacement starts at the definition start.
                String text = doc.get(runTransFuncDef.getStart(), runTransFuncDef.getEnd()-runTransFuncDef.getStart());
                int offsetToBrace =  text.indexOf("{");
                
                // This function exists and needs to be modified
                int startRemoveOffset = runTransFuncDef.getStart() + offsetToBrace + 1;
                
                // Replace everything after the opening brace up to the end of the function
                doc.replace(startRemoveOffset, runTransFuncDef.getEnd()-startRemoveOffset, newFuncEdit);                
            }
        }        
    }


    private static class WriteGetterCodeEdit extends InteractionsCodeEdit{
        private String            _getterToWrite;
        private String _body;
        private String _returnType;
        private List<IBaseMXMLModel> _affectedModels;
        
        private WriteGetterCodeEdit(String getterToWrite, String returnType, String body, List<IBaseMXMLModel> affectedModels){
            _getterToWrite = getterToWrite;
            _body = body;
            _returnType = returnType;
            _affectedModels = affectedModels;
        }
        
        void doEdit() throws BadLocationException {
    		IActionScriptProject proj = UIModel.getInstance().getCurrentActionScriptProject();
    		IFile getterFile = InteractionUtils.getGetterFileForProject(proj);
    		IMXMLModel model = WorkspaceManager.getInstance().getBaseModelForProjectFile(getterFile);
            
            MXMLDocument doc = (MXMLDocument)model.getTextProvider().getDocument();
            
            // Add the import for FlexGlobals since we'll need it to implement our getter
            doc.insertImport("mx.core.FlexGlobals", 1);
        		
            IFunctionElement func = doc.createFunctionElement();
            func.setName(_getterToWrite);
            func.setReturnType(_returnType);
            // The getter is static and public so it can be referenced through a class name, as
            // toActionscriptCode does.
            func.addModifier(IASKeywordConstants.STATIC);
            func.addModifier(IASKeywordConstants.PUBLIC);
            func.setIsGetter(true);
            func.setBody(_body);
            IRegion funcRegion = doc.insertFunction(func, 1);
            assert (funcRegion != null);
            
            // Files are committed and models synced before the affected models are fixed, so those
            // models can resolve the new getter.
            WorkspaceManager.getInstance().commitFiles();
            WorkspaceManager.getInstance().syncAllModelsToSource(); // Fixup the getter model
            
            // Now fixup any affected models that may have had references to the getter added
            for (IBaseMXMLModel affectedModel : _affectedModels) {
                try{
                    WorkspaceManager.getInstance().saveAndFixModel(affectedModel);
                }catch(Exception e){
                    GlobalLog.log("Error fixing up model while writing getter", e);
                }
            }
        }        
    }

    private static class DeleteFunctionCodeEdit extends InteractionsCodeEdit{
        private String            _funcToDelete;
        private IMXMLModel        _model;
        
        private DeleteFunctionCodeEdit(String funcToDelete, IMXMLModel model){
            _funcToDelete = funcToDelete;
            _model = model;
        }
        
        void doEdit() throws BadLocationException {
            IDefinition func = super.findFunctionDefinition(_funcToDelete, _model.getCodeModelClass(false));
            if (func == null){
                return;
            }
            // Widens the span by one character on each side so the scans below start just outside
            // the function.
            int start = func.getSpanningStart()-1;
            int end = func.getEnd() + 1;
            
            // Search for whitespace around func. Goal is to delete newlines before and after
            // the function.
            int removeStart = start;
            int removeEnd = end;
            
            String text = _model.getTextProvider().getDocument().get();
            // Skips forward over whitespace after the function. If only whitespace remains to the
            // end of the text, charAt throws.
            for (removeEnd = end; Character.isWhitespace(text.charAt(removeEnd)); removeEnd++);
            
            // Step back to the last newline before the next statement
            while (text.charAt(removeEnd) != '\n') removeEnd--;
            
            // Now skip back over the whitespace preceding our function
            for (removeStart = start; Character.isWhitespace(text.charAt(removeStart)); removeStart--);
            
            // The loop below moves removeStart forward past this many newlines, keeping them. With
            // "}\n\n    function", two newlines are kept and removal begins at the function line's
            // indentation.
            int numNewLinesToLeave = 2;
            
            // If the preceding non-whitespace character is '[' we are
            // directly after a metadata, so leave 1 newline before
            if (text.charAt(removeStart) == '['){ 
            	numNewLinesToLeave--;
            }
            
            while (numNewLinesToLeave > 0){
            	if (text.charAt(removeStart) == '\n'){
            		numNewLinesToLeave--;
            	}
            	removeStart++;
            }
            
            // Now delete that range from the document
            _model.getTextProvider().getDocument().replace(removeStart, removeEnd-removeStart+1, "");
        }
        
    }
}
