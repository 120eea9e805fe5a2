package com.fenvavio.etmetb.manager;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.Features;
import com.fenvavio.etmetb.decompress.profile.ProfileController;
import com.fenvavio.etmetb.disassembler.DecompressedData;
import com.fenvavio.etmetb.easyEtb.EasyEtb;
import com.fenvavio.etmetb.message.EtbMessage;
import com.fenvavio.utils.general.Reporter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

/**
 * Per-project trace state: saved features and last config, decompressed data and its profile
 * markers. Observers get CHANGED_DECOMPRESSED_DATA messages.
 */
public class EtbProjectDetails extends Observable{

	public enum Messages {
		ADDED_TREE,
		CHANGED_DECOMPRESSED_DATA;
		
	}

	private IProject fProject;
	private ICProject cProject;
	private Features fFeatures;
	protected InstructionTraceUiState uiState;
	
	private DecompressedData fDecompressedData =null;
	
	private String fSessionID="";	
			
	/**
	 * setProject must run before restore, which reads the file from the project location. init
	 * must run before restore because it clears fFeatures, which would otherwise wipe the restored
	 * features.
	 */
	public EtbProjectDetails(IProject project) {		
		setProject(project);
		init();
    	restore();
	}

	private void init() {
		fFeatures=null;
		uiState=new InstructionTraceUiState();
	}
	
	private final static  String EE_PREF_FILENAME="etmtebDetails.xml"; 
	private final static String TAG_ETMETB_DETAIL = "etmetbDetails";
	
	/**
	 * Restore the project specific settings EE config and the ETM ETB feature settings
	 * @return always false
	 */
	private boolean restore(){
		// GET XML memento file
		IPath path = new ProjectScope(fProject).getLocation();
		path = path.append(EE_PREF_FILENAME);
		File file = path.toFile();
		// Without a saved file, features and last config both stay null.
		if (file.exists() == false)
			return false;
		XMLMemento memento = null;
		{
			try (FileReader reader = new FileReader(file)) {
				memento = XMLMemento.createReadRoot(reader);	
				// Extract the features
				try{
					// A bad features section only drops the features; the last config is still
					// loaded from the same memento.
					fFeatures = new Features(memento);
				}catch(IOException e){
					fFeatures=null;
				}			
				setLastConfig(EasyEtb.load(memento));
							
			} catch (IOException e) {
				Reporter.log(e);
				return false;
			} catch (WorkbenchException e) {
				Reporter.log(e);			
				return false;
			}
		}
		
		// Returns false on success as well, so callers cannot use the result.
		return false;
	}
	
	/**
	 * Save the ETM settings and EE config to a proejct specific file
	 */
	public void save(){
		// GET XML memento file
		IPath path = new ProjectScope(fProject).getLocation();
		path = path.append(EE_PREF_FILENAME);
		File file = path.toFile();
		
		// Null features or config are left out of the file, so the next restore also finds them
		// missing.
		XMLMemento memento = XMLMemento.createWriteRoot(TAG_ETMETB_DETAIL);
		if(fFeatures!=null){
			fFeatures.save(memento);
		}
		if(getLastConfig()!=null){
			getLastConfig().save(memento);
		}
		
		FileWriter out=null;
		try {
			if(file.getParentFile()!=null && !file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if(!file.exists())
				file.createNewFile();			
			out=new FileWriter(file);
			memento.save(out);
		}

		catch (IOException e) {
			// Write failures are only reported, never thrown, so callers cannot tell that the save
			// failed.
			Reporter.reportException(this.getClass().getSimpleName(), e);				
		}finally {
			try {
				if(out!=null)
					out.close();
			} catch (IOException e) {
				Reporter.reportException(this.getClass().getSimpleName(), e);				
			}
		}	
	}
	
	/** 
	 * Get the current ETM features, of the current project.
	 * @return the ETM features, re-read from the target if requested or not yet known
	 * @see Features
	 */
	public synchronized Features getFeatures(IRam ram, boolean updateEtb) throws Exception{
		// Uses the cached features unless a refresh is asked for. The first call with null
		// features always reads from the target.
		if ((updateEtb == false) && (fFeatures != null))
			return fFeatures;
		
		//TODO/XXX/CHECK: is this always the best way to get ETM features? If not, should enhance to update from source if queried.
		fFeatures = new Features(ram,fProject);
				
		return fFeatures;
	}
	
	/**
	 * Reconstitute the ETM features from the given memento.
	 * @param savedState
	 * @return the restored features
	 * @see IMemento
	 * @see Features
	 * @throws IOException if memento is invalid.
	 */
	public synchronized Features getFeatures(IMemento savedState) throws IOException {		
		// If the constructor throws, the assignment is skipped and the cached features stay as
		// they were.
		fFeatures =new Features(savedState);
		return fFeatures;
	}
	
	/**
	 * @return the current ETM features, of the current project. 
	 * Could be null if current project hasn't updated features yet.
	 * @see Features
	 */
	public synchronized Features getFeatures(){		
		return fFeatures;
	}	
	
	/**
	 * @param features set the current ETM features
	 */
	public synchronized void setFeatures(Features features) {
		fFeatures = features;
	}
	
	public IProject getProject() {
		return fProject;
	}

	protected void setProject(IProject project) {
		fProject = project;
		// Keeps cProject in step with fProject, including on rename, where the manager calls this.
		updateCProject();
	}
	
	private void updateCProject() {
		if (fProject == null) {
			cProject = null;
		} else {
			cProject = CCorePlugin.getDefault().getCoreModel().create(fProject);
		}
		
	}
	
	public EasyEtb getLastConfig() {
		return fLastConfig;
	}

	public void setLastConfig(EasyEtb fLastConfig) {
		this.fLastConfig = fLastConfig;
	}
	
	private EasyEtb fLastConfig;
	public void setDecompressData(DecompressedData data) {
		fDecompressedData=data;
		
		// Null data clears the data but keeps the old profile and its markers.
		if (fDecompressedData != null) {
			// Carries marker visibility over to the new controller. The old markers are hidden
			// first so they do not stay behind.
			boolean wasEnabled = false;
			if (profile != null) {
				wasEnabled = profile.isShowEnabled();
				profile.hideMarkers();
			}
			
			profile = new ProfileController(fDecompressedData.getInstructions(), fDecompressedData.getCache());
			
			if (wasEnabled)
				profile.showMarkers();
		}
		
		// Observers are told even when data is null.
		setChanged();
		notifyObservers(new EtbMessage(Messages.CHANGED_DECOMPRESSED_DATA, data));
		
	}
	
	public DecompressedData getDecompressedData() {
		return fDecompressedData;
	}
	
	public ICProject getCProject() {
		return cProject;
	}
	
	public void setSessionId(String sessionId){
		// Checked only with assertions enabled. An empty id means no bound session, and the
		// manager then ignores run-control events.
		assert sessionId!=null:"SessionId must be nonn null - empty is ok";
		fSessionID=sessionId;
	}
	
	public String getSessionId(){
		return fSessionID;
	}
	
	/**
	 * Easy accessor for Features.ETBBASE field, if the feature is set.
	 * @return the configured ETB BASE, or -1 if no info about ETB base available 
	 * @see com.fenvavio.etmetb.configure.Features#getEtbBase()
	 */
	public int getEtbBase() {
		// -1 means the features are not known yet.
		if (fFeatures == null)
			return -1;
		 return fFeatures.getEtbBase();
	}

	/**
	 * Set the ETB BASE in the ETM features
	 * @param value the new ETB base
	 * @return true of EtbBase updated, false otherwise (e.g. invalid string)
	 * 
	 * @see #getEtbBase()
	 */
	public boolean setEtbBase(String value) {
		Integer newEtbBase;
		try {
			// Accepts hex, "#" and octal forms: "0x1000" is 4096 and "010" is 8. Any unsigned
			// 32-bit value is kept as its int bits ("0xE0042000" included); others return false.
			long decoded = Long.decode(value);
			if (decoded >>> 32 != 0) throw new NumberFormatException();
			newEtbBase = (int) decoded;
		}catch(NumberFormatException e) {
			return false;
		}
		
		// A valid value is still refused while the features are unknown.
		if (fFeatures == null)
			return false;
		
		fFeatures.setEtbBase(newEtbBase);
		return true;
	}
	
	private ProfileController profile;
	
	public ProfileController getProfile() {
		return profile;
	}
	
	
	
	
	public InstructionTraceUiState getState(){
		return uiState;
	}
}
