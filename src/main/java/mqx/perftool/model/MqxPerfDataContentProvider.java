/*
 * Supplies a JFace tree viewer with nodes read from a MqxPerformanceDataReader input. inputChanged
 * records the viewer, the reader and a TAD connection, and getElements builds the top level.
 * getChildren loads a node's children from the reader on first expansion. When the reader has no
 * valid data, it instead fetches the performance data file from the target and resets the viewer
 * input.
 */
package mqx.perftool.model;

import mqx.perftool.MqxTadConnection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MqxPerfDataContentProvider 
	implements IStructuredContentProvider, ITreeContentProvider {
	
	/**
	 * Rebuilt on every getElements call with a reader parent; its children are the top-level items
	 * handed to the viewer.
	 */
	private TreeObject invisibleRoot;
	
	private Viewer viewer;
	
	// interface to MQX
	MqxPerformanceDataReader dataReader;
	/**
	 * Created on the first inputChanged and kept across later input changes.
	 */
	MqxTadConnection tadConnection;
	
	/**
	 * Must run before getElements or getChildren, which use viewer, dataReader and tadConnection;
	 * any input that is not a reader clears dataReader, so getElements then returns null.
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		viewer = v;
		
		if( newInput instanceof MqxPerformanceDataReader )
			dataReader = (MqxPerformanceDataReader)newInput;
		else
			dataReader = null;
		
		// initialize the MQX TAD connection
		if( tadConnection == null )
			tadConnection = new MqxTadConnection();
	}

	public void dispose() {
	}

	public Object[] getElements(Object parent) {
		if( viewer == null )
			return null;
		
		if( dataReader == null )
			return null;
		
		if (parent instanceof MqxPerformanceDataReader) {
			String filepath = dataReader.getFilePath();
			// With an empty path the root shows the placeholder label and none of the five typed
			// nodes are added, so the tree shows that single node.
			if( filepath.length() == 0 )
				filepath = ">> no performance data file is selected <<";
			
			TreeObject root = new TreeObject(filepath);

			invisibleRoot = new TreeObject("");  // no name - special
			invisibleRoot.addChild(root);
			
			if( dataReader.getFilePath().length() > 0 )
			{
				TreeObject overview = new TreeObject("Overview", MqxPerformanceDataReader.ItemTypes.Overview);
				TreeObject tasks = new TreeObject("Tasks", MqxPerformanceDataReader.ItemTypes.TaskInfo);
				TreeObject klog = new TreeObject("Kernel log", MqxPerformanceDataReader.ItemTypes.KernelLog);
				TreeObject lwlogs = new TreeObject("LW logs", MqxPerformanceDataReader.ItemTypes.LwLogs);
				TreeObject logs = new TreeObject("Logs", MqxPerformanceDataReader.ItemTypes.Logs);
				
				invisibleRoot.addChild(overview);
				invisibleRoot.addChild(tasks);
				invisibleRoot.addChild(klog);
				invisibleRoot.addChild(lwlogs);
				invisibleRoot.addChild(logs);
			}	
			
			// invisibleRoot already has children here, so getChildren returns them directly
			// without asking the reader.
			return getChildren(invisibleRoot);
		}
		
		if (parent instanceof TreeObject ) 
			return getChildren(parent);
		
		return new Object[0];
	}
	
	public Object getParent(Object child) {
		if (child instanceof TreeObject) {
			return ((TreeObject)child).getParent();
		}
		return null;
	}
	
	public Object [] getChildren(Object parent) {
		if (parent instanceof TreeObject) {
			TreeObject par = (TreeObject) parent;
			if( !par.hasChildren() )
			{
				// On a usable fetched path, setInput makes the viewer call getElements again and
				// rebuild the whole tree; on an empty or "Error=" path the node stays childless,
				// so the next expansion tries the fetch again.
				if( !dataReader.hasValidData() )
				{
					// need to fetch the file from target
					String path = tadConnection.updatePerformanceDataFile();
					if( (path.length() != 0) && (!path.startsWith("Error=") ) )
					{
						dataReader.setFilePath(path);
						
						viewer.setInput(dataReader);
						
						// return an empty array - this element will be removed,
						// we must set the new input to the root
						return new Object[0];
					}
			
					return new Object[0];
				}
				
				// get the children
				String[] children = dataReader.LoadItems(par.getType());
				
				// add children to the tree structure
				for(String itm : children )
				{
					// Once children are added, later calls return them without reloading; if
					// LoadItems returns an empty array the node stays childless and is loaded
					// again next time.
					par.addChild(new TreeObject(itm));
				}
			}
			return par.getChildren();
		}
		return new Object[0];
	}
	
	public boolean hasChildren(Object parent) {
		if (parent instanceof TreeObject) {
			TreeObject obj = (TreeObject) parent;
			// Undefined nodes report children only if they already have some; every other type
			// reports true so the viewer offers expansion even if loading later yields nothing.
			if( obj.getType() == MqxPerformanceDataReader.ItemTypes.Undefined )
			{
				if( obj.hasChildren() )
					return true;
				else
					return false;
			}
			else
				return true;  // there is a chance to get some children from TAD performance data file
		}
		return false;
	}

}
