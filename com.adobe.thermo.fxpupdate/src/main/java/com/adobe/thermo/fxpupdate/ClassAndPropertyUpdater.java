/*
 * Upgrades the MXML files of an older project to newer component classes and property conventions.
 * update reads the file version, builds an ordered list of jobs, each pairing an item matcher with
 * a list of tasks, and hands that list to runJobs for each .mxml file in the project. runJobs
 * splits the jobs by target model into four passes over the stateful and base models, and
 * JobRunningVisitor tries every job of a pass against each item it visits. Tasks rename, retag,
 * delete or set properties on matched items in place and bump counters in FXPUpdateStats. The
 * static beta2 flag, set by update, is read later by SWFControllerFunctionChanger.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.editors.derived.utils.XMLUtils;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IAttribute;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDataElement;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.IObjectTag;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolderPrivate;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.Tag;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.thermo.core.fxp.CatalystFXPProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;

public class ClassAndPropertyUpdater
{
    static void update(IFlexBasedProject project, CatalystFXPProperties props) throws Exception
    {
    	// beta2 is static state read by SWFControllerFunctionChanger, so it must be set here
    	// before any job runs. Version 3 gives true and version 4 gives false.
    	beta2 = (props.getVersionNumber() < 4);
    	
		// these changes only get run for versions before 9
		boolean paniniPreviewOrLater = (props.getVersionNumber() >= 9);
		
        // build up our list of jobs to run, in the order they'll be executed
        List<Job> jobs = makeDevSafeJobs();
        // Version 8 gets the dev-safe jobs followed by the makeJobs list; version 9 or later gets
        // the dev-safe jobs only. Because dev-safe jobs come first, within any pass they run
        // before the others on the same item.
        if (!paniniPreviewOrLater)
        {
        	jobs.addAll(makeJobs());
        }
        
        // run that list of jobs on all mxml files in our project
        Collection<IFile> files = UpdateUtils.getFilesInProjectWithExtension("mxml", project.getProject());
        // Each file gets its own base and stateful model inside runJobs. An exception thrown by
        // runJobs leaves update, so files after it in the collection are not processed.
        for (IFile file : files)
        {
            runJobs(project, file, jobs);
        }
    }
    
    /**
     * Jobs for files older than version 9. Their list order only matters within a pass, because
     * runJobs groups jobs by target model first. A BASE_MODEL job listed after a STATEFUL_MODEL
     * job still runs before it.
     */
    private static List<Job> makeJobs()
    {
    	List<Job> jobs = new ArrayList<Job>();
        Job job;
        IItemMatcher itemMatcher;
    	ITask task;
        
        // Although listed first, this job runs in the STATEFUL_MODEL pass, after the BASE_MODEL
        // retags below. The rename has to precede the value rename: resizeMode="noScale" becomes
        // fillMode="noScale" and then fillMode="clip".
        itemMatcher = new ComponentClassMatcher("spark.primitives.BitmapImage", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
            task = new PropRename("resizeMode", "fillMode");
            job.addTask(task);
            
            task = new PropValueRename("fillMode", "noScale", "clip");
            job.addTask(task);
            
            task = new SourceURLDecoder("source");
            job.addTask(task);
            
            task = new PropertySetter("smooth", "true");
            job.addTask(task);
        jobs.add(job);
        
        
        // Matched by tag name in the spark namespace rather than by class. This BASE_MODEL job
        // retags the element to VideoDisplay, so the later STATEFUL_MODEL VideoDisplay job also
        // applies to it.
        XMLName xmlName = new XMLName("library://ns.adobe.com/flex/spark", "VideoElement");
        itemMatcher = new TagNameMatcher(xmlName, JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
            task = new ComponentTypeChange("spark.components.VideoDisplay");
            job.addTask(task);
        jobs.add(job);
        
        // Trace for an mx Image with resizeMode="noScale": the BASE_MODEL pass retags it to
        // BitmapImage. The STATEFUL_MODEL pass then renames the property to fillMode="clip",
        // decodes source and sets smooth. The BASE_MODEL_AFTER pass drops properties BitmapImage
        // does not have.
        xmlName = new XMLName("library://ns.adobe.com/flex/mx", "Image");
        itemMatcher = new TagNameMatcher(xmlName, JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
            task = new ComponentTypeChange("spark.primitives.BitmapImage");
            job.addTask(task);
        jobs.add(job);

        // BASE_MODEL_AFTER places this after the stateful edits, so properties already renamed to
        // their new names are kept. Only names the component reports it lacks are removed.
        itemMatcher = new ComponentClassMatcher("spark.primitives.BitmapImage", JobTargetModel.BASE_MODEL_AFTER);
        job = new Job(itemMatcher);
            task = new MissingPropertyDeleter();
            job.addTask(task);
        jobs.add(job);
        
        // i=0 builds the job for VideoDisplay and i=1 builds the same job for VideoPlayer.
        // Example: maintainAspectRatio="false" ends as scaleMode="stretch".
        for (int i = 0; i <= 1; ++i)
        {
            String classToMatch = (i == 0) ? "spark.components.VideoDisplay" : "spark.components.VideoPlayer";
            itemMatcher = new ComponentClassMatcher(classToMatch, JobTargetModel.STATEFUL_MODEL);
            job = new Job(itemMatcher);
                task = new PropRename("maintainAspectRatio", "scaleMode");
                job.addTask(task);
    
                task = new PropValueRename("scaleMode", "true", "letterbox");
                job.addTask(task);
    
                task = new PropValueRename("scaleMode", "false", "stretch");
                job.addTask(task);
    
                task = new PropertyDeleter("hide");
                job.addTask(task);
    
                task = new PropertyDeleter("removedFromStage");
                job.addTask(task);
            jobs.add(job);
        }
        
        // STATEFUL_MODEL_FIRST runs these tasks in the first pass. That is before the BASE_MODEL
        // job below retags the same component to mx.controls.MovieClipSWFLoader.
        itemMatcher = new ComponentClassMatcher("com.adobe.flashcatalyst.components.SWFController", JobTargetModel.STATEFUL_MODEL_FIRST);
        job = new Job(itemMatcher);
            task = new PropertyDeleter("creationComplete");
            job.addTask(task);
            
            task = new SourceExternalizer("source");
            job.addTask(task);
            
            task = new PropertySetter("loadForCompatibility", "true");
            job.addTask(task);
        jobs.add(job);
        
        itemMatcher = new ComponentClassMatcher("com.adobe.flashcatalyst.components.SWFController", JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
            task = new ComponentTypeChange("mx.controls.MovieClipSWFLoader");
            job.addTask(task);
        jobs.add(job);
        
        // How CallAction function names are rewritten depends on the beta2 flag set in update.
        itemMatcher = new ComponentClassMatcher("spark.effects.CallAction", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
            task = new SWFControllerFunctionChanger();
            job.addTask(task);
        jobs.add(job);
		
        itemMatcher = new ComponentClassMatcher("spark.components.supportClasses.ItemRenderer", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
            task = new PropertySetter("autoDrawBackground", "false");
            job.addTask(task);
        jobs.add(job);
        
        // Runs only on items whose class is exactly spark.components.List. It turns child data
        // elements of ArrayCollection rows in the dataProvider into attributes.
        itemMatcher = new ComponentClassMatcher("spark.components.List", JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
            task = new CollectionFixer();
            job.addTask(task);
        jobs.add(job);
        
        // app 
        itemMatcher = new ComponentClassMatcher("spark.components.Application", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
            task = new PropRename("preloaderBaseColor", "preloaderChromeColor");
            job.addTask(task);
        jobs.add(job);
        
        // remove "alpha" from Skins
        itemMatcher = new ComponentClassMatcher("spark.components.supportClasses.Skin", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
            task = new PropertyDeleter("alpha");
            job.addTask(task);
        jobs.add(job);
        
        // remove "maxWidth" from RichText
        itemMatcher = new ComponentClassMatcher("spark.components.RichText", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
            task = new PropertyDeleter("maxWidth");
            job.addTask(task);
        jobs.add(job);
                

        // Matches any component, regardless of class, for which FCConstraintChecker.sizeSettable
        // returns false. Such components lose explicit width and height.
        itemMatcher = new SizeNotSettableMatcher(JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
	        task = new PropertyDeleter("width");
	        job.addTask(task);
	        task = new PropertyDeleter("height");
	        job.addTask(task);
        jobs.add(job);
        
        // mx.states.Transition
        itemMatcher = new ComponentClassMatcher("mx.states.Transition", JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
        	task = new PropertyDeleter("autoReverse");
        	job.addTask(task);
	        // interruptionBehavior is set to "stop" unconditionally, replacing any value already
	        // present.
	        task = new PropertySetter("interruptionBehavior", "stop");
	        job.addTask(task);
	    jobs.add(job);
	    
		return jobs;
    }
    
    /**
     * Jobs built for every file version. update places them ahead of the makeJobs list.
     */
    private static List<Job> makeDevSafeJobs()
    {
    	List<Job> jobs = new ArrayList<Job>();
        Job job;
        IItemMatcher itemMatcher;
    	ITask task;
    	
    	// clamp miterLimit of strokes to at least 1
        itemMatcher = new ComponentClassMatcher("mx.graphics.SolidColorStroke", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
            // Example: miterLimit="0.5" becomes 1.0, while "1" or "4" is left alone.
            task = new NumberPropertyClamper("miterLimit", 1.0);
            job.addTask(task);
        jobs.add(job);
        
        itemMatcher = new ComponentClassMatcher("mx.graphics.LinearGradientStroke", JobTargetModel.STATEFUL_MODEL);
        job = new Job(itemMatcher);
	        task = new NumberPropertyClamper("miterLimit", 1.0);
	        job.addTask(task);
	    jobs.add(job);
	    
	    // give the App a default preview size, drop "resizable" from Groups and Skins
        itemMatcher = new ComponentClassMatcher("spark.components.Application", JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
            // Sets preview size private attributes only when width or height is absent or "100%"
            // and no preview value exists yet.
            task = new ApplicationPreviewSizeSetter();
            job.addTask(task);
        jobs.add(job);
        
        itemMatcher = new ComponentClassMatcher("spark.components.Group", JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
            // Removes a private attribute in the fixed private namespace, not an ordinary MXML
            // property.
            task = new PrivateAttributeDeleter("resizable");
            job.addTask(task);
        jobs.add(job);
        
        itemMatcher = new ComponentClassMatcher("spark.components.supportClasses.Skin", JobTargetModel.BASE_MODEL);
        job = new Job(itemMatcher);
        	task = new PrivateAttributeDeleter("resizable");
	        job.addTask(task);
	    jobs.add(job);
	    
		return jobs;
    }
    
    /**
     * Each matcher carries one of these values, and runJobs filters the job list on it into four
     * passes: STATEFUL_MODEL_FIRST, BASE_MODEL, STATEFUL_MODEL, then BASE_MODEL_AFTER.
     */
    enum JobTargetModel
    {
        BASE_MODEL,         // job runs on IBaseMXMLModel after the STATEFUL_MODEL_FIRST jobs [static item]
        STATEFUL_MODEL,     // job runs on IStatefulMXMLModel [dynamic item]
        STATEFUL_MODEL_FIRST,  // job runs on IStatefulMXMLModel [dynamic item] before base model update
        BASE_MODEL_AFTER    // job runs on IBaseMXMLModel *after*the stateful [dynamic] item is run [static item]
    }
    
    /**
     * Encapsulation of a problem to be fixed.  When given a design item that
     * matches the problem, the Job will run a series of tasks against the
     * item in order to fix it.
     */
    static class Job
    {
        /**
         * The matcher decides both which items the job touches and which pass it runs in.
         */
        public Job(IItemMatcher _matcher)
        {
            itemMatcher = _matcher;
        }
        
        public void addTask(ITask t)
        {
            tasks.add(t);
        }
        
        /**
         * Tasks run in the order added. A task that throws stops the remaining tasks of this job
         * for this item; the exception reaches JobRunningVisitor, which logs it.
         */
        public void run(IDesignItem comp) throws ModelEditException
        {
            for (ITask t : tasks)
            {
                t.run(comp);
            }
        }
        
        public boolean matches(IDesignItem item)
        {
            return itemMatcher.matches(item);
        }
        
        public JobTargetModel getTargetModel()
        {
        	return itemMatcher.getTargetModel();
        }
        
        /**
         * Insertion-ordered list; later tasks see the edits of earlier ones on the same item.
         */
        private Collection<ITask> tasks = new ArrayList<ITask>();
        private final IItemMatcher itemMatcher;
    }
    
    /**
     * Execute the given list of Jobs on the given model/file.  Note that the 
     * order of the Jobs will be preserved.
     */
    private static void runJobs(IFlexBasedProject project, IFile file, final List<Job> jobs) throws ModelEditException
    {
        // The stateful model is built on top of this base model. Both are edited below, and the
        // base model is handed back through doneWithModel at the end.
        final IBaseMXMLModel baseModel = FXPUpdater.getBaseModel(project, file);
        final IStatefulMXMLModel statefulModel = StatefulMXMLModelFactory.getStatefulModel(baseModel);

        // For each state visited, the STATEFUL_MODEL_FIRST jobs run over the whole stateful model.
        // The filtered list is rebuilt on every visit.
        ModelUtils.visitStates(statefulModel, null, new ModelUtils.ISimpleStateVisitor(){
			
			public void visit(String state) throws ModelEditException
			{
				ClassAndPropertyUpdater.runJobsOnModel(statefulModel, 
						CollectionsUtil.filter(jobs, new CollectionsUtil.IFilterFunction<Job>(){
							public boolean include(Job input) {
								if (input.getTargetModel() == JobTargetModel.STATEFUL_MODEL_FIRST)
								{
									return true;
								}
								
								return false;
							};
				}));
			}
		});
        
        // do the base model jobs that should happen before the stateful model updater
        ClassAndPropertyUpdater.runJobsOnModel(baseModel,
				CollectionsUtil.filter(jobs, new CollectionsUtil.IFilterFunction<Job>(){
					public boolean include(Job input) {
						if (input.getTargetModel() == JobTargetModel.BASE_MODEL)
						{
							return true;
						}
						
						return false;
					};
		}));
        // Refreshes the base model after its edits, before the stateful model is visited again.
        baseModel.refresh();
        
        // now run the stateful model updater
        ModelUtils.visitStates(statefulModel, null, new ModelUtils.ISimpleStateVisitor(){
			
			public void visit(String state) throws ModelEditException
			{
				ClassAndPropertyUpdater.runJobsOnModel(statefulModel, 
						CollectionsUtil.filter(jobs, new CollectionsUtil.IFilterFunction<Job>(){
							public boolean include(Job input) {
								if (input.getTargetModel() == JobTargetModel.STATEFUL_MODEL)
								{
									return true;
								}
								
								return false;
							};
				}));
			}
		});

        // Refreshes again after the stateful pass so the final base-model pass and the coalescing
        // step follow the stateful edits.
        baseModel.refresh();
        
        // Final pass: BASE_MODEL_AFTER jobs run once on the base model, after all stateful edits.
        ClassAndPropertyUpdater.runJobsOnModel(baseModel,
				CollectionsUtil.filter(jobs, new CollectionsUtil.IFilterFunction<Job>(){
					public boolean include(Job input) {
						if (input.getTargetModel() == JobTargetModel.BASE_MODEL_AFTER)
						{
							return true;
						}
						
						return false;
					};
		}));
        
        // flushes updates
        baseModel.getRoot().coalesceRedundantProperties(true);
		// Called last, once every pass and the coalescing step have finished with this file's
		// model.
		FXPUpdater.doneWithModel(project, baseModel);
    }
    
    /**
     * Runs the jobs over the whole model inside a single edit batch.
     */
    static void runJobsOnModel(IMXMLModel model, List<Job> jobs)
    {
        try
        {
            // The batch is opened before the visit and closed in finally, so a visit that throws
            // still ends the batch.
            model.beginEditBatch();
            JobRunningVisitor visitor = new JobRunningVisitor(jobs);
            model.visit(visitor);
        }
        finally
        {
            model.endEditBatch();
        }
    }
    
    /**
     * Simple IDesignModelVisitor implementation that will try to run a list of Job objects
     * against all items in the model in one pass.
     */
    private static class JobRunningVisitor implements IDesignModel.IDesignModelVisitor
    {
        public JobRunningVisitor(List<Job> j)
        {
            jobs = j;
        }
        
        public void postVisit(IDesignItem item)
        {
            
        }

        public void preVisit(IDesignItem item)
        {
            // Every job in the list is tested against each item, in list order. Several jobs may
            // match one item, and each matching one runs.
            for (Job job : jobs)
            {
                if (job.matches(item))
                {
                    try
                    {
                        job.run(item);
                    }
                    catch (Throwable e)
                    {
                        // Any Throwable from a job is logged and swallowed. The visit continues
                        // with the next job and item, but that job's later tasks are skipped for
                        // this item.
                        GlobalLog.logFatal("ex in capu", e);
                    }
                }
            }
        }
        
        private final List<Job> jobs;
    }

    private interface IItemMatcher
    {
        public boolean matches(IDesignItem item);
        public JobTargetModel getTargetModel();
    }
    
    private static class ComponentClassMatcher implements IItemMatcher
    {
        public ComponentClassMatcher(String _class, JobTargetModel targetModel)
        {
            matchingASClass = _class;
            this.targetModel = targetModel;
        }
        
        public boolean matches(IDesignItem item)
        {
            boolean ret = false;
            
            // Items that are not IComponentInstance never match. The class test is exact string
            // equality, so subclasses do not match, and a null class gives false.
            if (item instanceof IComponentInstance)
            {
                IComponentInstance comp = (IComponentInstance)item;
                String cls = comp.getAsClass();
                
                ret = matchingASClass.equals(cls);
            }

            return ret;
        }
        
        public JobTargetModel getTargetModel()
        {
        	return targetModel;
        }
        
        private final JobTargetModel targetModel;
        private final String matchingASClass;
    }
    
    private static class TagNameMatcher implements IItemMatcher
    {
        TagNameMatcher(XMLName name, JobTargetModel targetModel)
        {
            xmlName = name;
            this.targetModel = targetModel;
        }
        
        public boolean matches(IDesignItem item)
        {
            // Compares the item's XML name with equals, so namespace and local name both count.
            // Any kind of item can match, not only components.
            return xmlName.equals(item.getName());
        }
        
        public JobTargetModel getTargetModel()
        {
        	return targetModel;
        }
        
        private final XMLName xmlName;
        private final JobTargetModel targetModel;
    }
    
    private static class SizeNotSettableMatcher implements IItemMatcher
    {
        SizeNotSettableMatcher(JobTargetModel targetModel)
        {
            this.targetModel = targetModel;
        }
        
        public JobTargetModel getTargetModel()
        {
            return targetModel;
        }
        
        public boolean matches(IDesignItem item)
        {
        	if (item instanceof IComponentInstance)
        	{
        		return (FCConstraintChecker.sizeSettable((IComponentInstance)item) == false);
        	}
        	
        	return false;
        }
        
        private final JobTargetModel targetModel;
    }
   
    /**
     * Most tasks cast the item to IComponentInstance, Tag or IMXMLItem without checking. The job's
     * matcher must guarantee that type; otherwise the ClassCastException ends up logged by
     * JobRunningVisitor.
     */
    private static interface ITask
    {
        public void run(IDesignItem item) throws ModelEditException;
    }
    
    private static class PropRename implements ITask
    {
        PropRename(String _oldName, String _newName)
        {
            oldName = _oldName;
            newName = _newName;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            // Nothing happens when the old property is absent. When present, its string value
            // moves to the new name and overwrites any value the new name already had. Example:
            // preloaderBaseColor="#FF0000" becomes preloaderChromeColor="#FF0000".
            String prop = comp.getPropertyStringValue(oldName);
            if (prop != null)
            {
                comp.setProperty(oldName, (String)null);
                comp.setProperty(newName, prop);
                
                log("propertiesRenamed " + newName);
                FXPUpdateStats.getInstance().propertiesRenamed++;
            }
        }
        
        private final String oldName;
        private final String newName;
    }
    
    static class PropValueRename implements ITask
    {
        PropValueRename(String _propName, String _oldValue, String _newValue)
        {
            propName = _propName;
            oldValue = _oldValue;
            newValue = _newValue;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            String prop = comp.getPropertyStringValue(propName);
            // Only an exact, case-sensitive match of the whole value is replaced. With
            // scaleMode="True", neither "true" nor "false" matches.
            if ((prop != null) && prop.equals(oldValue))
            {
                comp.setProperty(propName, newValue);
                FXPUpdateStats.getInstance().propertyValuesChanged++;
                log("propertyValuesChanged " + propName + " val:" + newValue);
            }
        }
        
        private final String propName;
        private final String oldValue;
        private final String newValue;
    }
    
    private static class ComponentTypeChange implements ITask
    {
        ComponentTypeChange(String _newType)
        {
            newType = _newType;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IMXMLItem mxitem = (IMXMLItem)item;
            IMXMLModel model = mxitem.getModel();
            INamespaceHelper namespaceHelper = model.getNamespaceHelper();
            // The namespace helper supplies the tag name for the target class. Its namespace is
            // reused for the children below.
            XMLName newName = namespaceHelper.getTagForClass(newType);
            
            Tag tag = (Tag)item;
            tag.doChangeName(newName);

            // also move all non-attribute children into the new namespace
            List<? extends IMXMLItem> children = tag.getChildren();
            String namespace = newName.getXmlNamespace();
            
            Tag childTag;
            // Attribute children are skipped. Each other child is cast to Tag and keeps its local
            // name but moves into the namespace of the new tag.
            for (IMXMLItem child : children)
            {
                if (child instanceof IAttribute)
                {
                    continue;
                }
                else
                {
                    childTag = (Tag)child;
                    childTag.doChangeName(new XMLName(namespace, child.getName().getName()));
                }
            }
            
            FXPUpdateStats.getInstance().componentTypesChanged++;
            {
                log("componentTypesChanged " + newName);
            }
        }

            
        private final String newType;
    }
    
    private static class PropertyDeleter implements ITask
    {
        PropertyDeleter(String _propName)
        {
            propName = _propName;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            // Only existing properties are cleared, so the deletion counter reflects real
            // removals. Clearing is done by setting the value to null.
            if (comp.getProperty(propName) != null)
            {
                comp.setProperty(propName, (String)null);
                FXPUpdateStats.getInstance().propertiesDeleted++;
                log("propertiesDeleted " + propName);
            }
        }

            
        private final String propName;
    }
    
    private static class PrivateAttributeDeleter implements ITask
    {
        PrivateAttributeDeleter(String _propName)
        {
            propName = _propName;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            String privateAttr = comp.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", propName);
            if (privateAttr != null)
            {
                comp.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", propName, null);
                // Counted with ordinary property deletions; FXPUpdateStats has no separate counter
                // here.
                FXPUpdateStats.getInstance().propertiesDeleted++;
                log("privateAttributeDeleted " + propName);
            }
        }
        
        private final String propName;
    }
    
    /**
     * Removes properties that the component no longer has.
     */
    private static class MissingPropertyDeleter implements ITask
    {
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            // Iterates over a copied list, so removing properties cannot disturb the loop. Each
            // property is kept only if hasProperty reports its name for this component.
            for (IMXMLProperty prop : new ArrayList<IMXMLProperty>(comp.getProperties()))
            {
                if (!comp.hasProperty(prop.getPropertyName()))
                {
                    prop.remove();
                    FXPUpdateStats.getInstance().missingPropertiesDeleted++;
                }
            }
        }
    }
    
    private static class SourceExternalizer implements ITask
    {
        SourceExternalizer(String _propName)
        {
            propName = _propName;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            String prop = comp.getPropertyStringValue(propName);
            if (prop != null)
            {
                // look for
                // @Embed('assetContent') 
                // and get rid of it, keeping only the asset path
                Matcher m = startPattern.matcher(prop); 
                // Every occurrence of both markers is stripped. Example: "@Embed('/assets/a.swf')"
                // becomes "/assets/a.swf" and then, below, "assets/a.swf".
                String s = m.replaceAll("");
                
                m = endPattern.matcher(s); 
                s = m.replaceAll("");
                
                // If nothing is left, for example from "@Embed('')", the original value stays in
                // place and is not counted.
                if (s.length() > 0)
                {
                    // remove leading slash so it doesn't point to root of the fs
                    if (s.charAt(0) == '/')
                    {
                        // Only one leading slash is removed; "//x" becomes "/x".
                        s = s.substring(1);
                    }
                    
                    comp.setProperty(propName, s);
                    FXPUpdateStats.getInstance().sourcesExternalized++;
                }
            }
        }
        
        private final static Pattern startPattern = Pattern.compile("@Embed\\('");
        private final static Pattern endPattern = Pattern.compile("'\\)");
        private final String propName;
    }
    
    /**
     * Source can be
     * 1. Standard. Not encoded
     * 2. Encoded correctly as many times as required
     * 3. Encoded incorrectly as many time as necessary
     * 
     * 'assets/plane1.jpg','assets/plane%281%29.jpg','assets/plane%25281%2529.jpg'
     * 
     * Get it to its unencoded state
     */
    private static class SourceURLDecoder implements ITask
    {
    	public SourceURLDecoder(String propName)
    	{
    		this.propName = propName;
    	}
    	
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            String prop = comp.getPropertyStringValue(propName);
            if (prop != null)
            {
                // The decoded value is always written back and counted whenever the property is
                // present, even if decoding changed nothing.
                String decodedValue = XMLUtils.urlDecodePath(prop);
                comp.setProperty(propName, decodedValue);
                FXPUpdateStats.getInstance().sourcesDecoded++;
            }
        }
        
        private final String propName;
    }
    
    private static class PropertySetter implements ITask
    {
        PropertySetter(String _propName, String _propValue)
        {
            propName = _propName;
            propValue = _propValue;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            // Sets the value unconditionally, overwriting any existing value, and counts every
            // call.
            comp.setProperty(propName, propValue);
            FXPUpdateStats.getInstance().propertiesSet++;
            log("propertiesSet: " + propName);
        }
        
        private final String propName;
        private final String propValue;
    }
    
    private static class NumberPropertyClamper implements ITask
    {
        NumberPropertyClamper(String _propName, double _propMinValue)
        {
            propName = _propName;
            propMinValue = _propMinValue;
        }
        
        public void run(IDesignItem item) throws ModelEditException
        {
            IComponentInstance comp = (IComponentInstance)item;
            IProperty prop = comp.getProperty(propName);
            if (prop != null)
            {
                String strVal = prop.getStringValue();
                try
                {
                    // Non-numeric text is left unchanged through the catch below. "NaN" parses,
                    // but NaN < 1.0 is false, so it is kept too. A value equal to the minimum is
                    // not rewritten.
                    double d = Double.parseDouble(strVal);
                    if (d < propMinValue)
                    {
                        // The minimum is written as a double, so "0.5" becomes the number 1.0.
                        comp.setProperty(propName, propMinValue);
                        FXPUpdateStats.getInstance().propertiesSet++;
                        log("propertiesSet: " + propName);
                    }
                }
                catch (NumberFormatException e)
                {
                    // not a number - do nothing
                }
            }
        }
        
        private final String propName;
        private final double propMinValue;
    }
    
    //////////// Logging //////////////
    
    private static boolean doLog = false;
    /**
     * Messages go to standard output only while doLog is true.
     */
    private static void log(String s)
    {
        if (doLog)
        {
            System.out.println("ClassAndPropertyUpdater: " + s);
        }
    }
    
    private static class SWFControllerFunctionChanger implements ITask
    {
        public void run(IDesignItem item) throws ModelEditException
        {
        	assert(item instanceof IComponentInstance);
            if (item instanceof IComponentInstance)
            {
                IComponentInstance comp = (IComponentInstance)item;
                
                assert(comp.getAsClass().equals("spark.effects.CallAction"));
                String functionName = comp.getPropertyStringValue("functionName");

				// Example: under beta2, "pauseSWF" becomes "stop", but under later versions
				// "stopSWF" becomes "stop". The same name maps differently depending on the flag.
				// Unlisted names are left untouched.
				if (beta2)
				{
					if ("pauseSWF".equals(functionName))
					{
						comp.setProperty("functionName", "stop");
					}
					else if ("stopSWF".equals(functionName))
					{
						comp.setProperty("functionName", "gotoAndStop");
						// stopSWF under beta2 becomes gotoAndStop with an integer args value of 0.
						comp.setProperty("args", Integer.valueOf(0));
					}
				}
				else
				{
					if ("stopSWF".equals(functionName))
					{
						comp.setProperty("functionName", "stop");
					}
					else
					if ("playSWF".equals(functionName))
					{
						comp.setProperty("functionName", "play");
					}
					else
					if ("gotoAndPlaySWF".equals(functionName))
					{
						comp.setProperty("functionName", "gotoAndPlay");
					}
					else
					if ("gotoAndStopSWF".equals(functionName))
					{
						comp.setProperty("functionName", "gotoAndStop");
					}
				}

            }
        }
    }
    
    /**
     * Written by update on each call and read by SWFControllerFunctionChanger while jobs run.
     */
    private static boolean beta2 = false;
    
    private static class ApplicationPreviewSizeSetter implements ITask
    {
        public void run(IDesignItem item) throws ModelEditException
        {
            assert(item instanceof IComponentInstance);
            if (item instanceof IComponentInstance)
            {
                IComponentInstance comp = (IComponentInstance)item;
                
                assert(comp.getAsClass().equals("spark.components.Application"));
                
                // don't overwrite a preview size that is already set
                if (((comp.getProperty("width") == null) || ("100%".equals(comp.getPropertyStringValue("width")))) &&
                	comp.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewWidth") == null)
                {
                    // Example: width="100%" with no previewWidth gives previewWidth "800";
                    // width="1024" leaves previewWidth unset.
                    comp.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewWidth", "800");
                }
                
                // Height is checked independently of width, so only one of the two preview
                // attributes may be written.
                if (((comp.getProperty("height") == null) || ("100%".equals(comp.getPropertyStringValue("height")))) &&
                	comp.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewHeight") == null)
                {
                    comp.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewHeight", "600");
                }
            }
        }
    }
    
    private static class CollectionFixer implements ITask
    {
        public void run(IDesignItem item) throws ModelEditException
        {
            assert(item instanceof IComponentInstance);
            IComponentInstance comp = (IComponentInstance) item;
            assert(comp.isInstanceOf("spark.components.List"));
            
            // Only a dataProvider whose value is a component instance is handled. isInstanceOf
            // accepts ArrayCollection or its subclasses, unlike the exact class match used by the
            // matchers.
            Object collection = comp.getPropertyValue("dataProvider");
            if (collection instanceof IComponentInstance)
            {
                IComponentInstance collectionAsType = (IComponentInstance) collection;
                if (collectionAsType.isInstanceOf("mx.collections.ArrayCollection"))
                {
                    IArray sourceArray = collectionAsType.getArrayAccessor("source");
                    if (sourceArray != null)
                    {
                        for (IMXMLItem row : sourceArray)
                        {
                            // A row is fixed only if it is both a component instance and an object
                            // tag. Other rows in the source array are skipped.
                            if (row instanceof IComponentInstance && row instanceof IObjectTag)
                            {
                                fixupRow((IComponentInstance) row);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Example: a row holding a child data element named label with text Foo loses that child
         * and gains a label="Foo" property. Iterating over a copy lets cells be removed in the
         * loop.
         */
        private void fixupRow(IComponentInstance row) throws ModelEditException
        {
            // switch all child data elements into properties
            for (IMXMLItem cell : new ArrayList<IMXMLItem>(row.getChildren()))
            {
                if (cell instanceof IDataElement)
                {
                    String property = cell.getName().getName();
                    String value = ((IDataElement)cell).getCharacterData();
                    cell.remove();
                    setObjectProperty(row, property, value);
                    FXPUpdateStats.getInstance().listCellsSwitchedToAttributes++;
                }
            }
        }
        
        private void setObjectProperty(IComponentInstance objectTag, String property, String value)
            throws ModelEditException
        {
            // Opens its own edit batch around each single property change. The finally also closes
            // it on the early return for null.
            objectTag.getModel().beginEditBatch();
            
            try
            {
                // Null character data removes any existing property of that name instead of
                // setting it.
                if (value == null)
                {
                    IMXMLProperty oldProp = objectTag.getProperty(property);
                    if (oldProp != null)
                    {
                        oldProp.remove();
                    }

                    return;
                }
                
                ((IPropertyHolderPrivate)objectTag).setProperty(property, value, true);
            }
            finally
            {
                objectTag.getModel().endEditBatch();
            }
        }
    }
}
