// Stand-in for the application server's service base: stores configuration through XMLEncoder and
// watches no files.
package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public abstract class ServiceBase implements ConfigMapListener {
	protected Map rb;

	public void start() throws ServiceException {
	}

	public abstract void store() throws ServiceException;

	public abstract void store(Object key, Object value, Object oldValue) throws ServiceException;

	public void mapModified() {
		mapModified(null, null, null, null);
	}

	public void mapModified(Object map, Object key, Object value, Object oldValue) {
		try {
			store(key, value, oldValue);
		} catch (ServiceException e) {
			throw new ServiceRuntimeException(e);
		}
	}

	protected Object deserialize(File file) throws IOException {
		try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		}
	}

	protected void serialize(Object o, File file) throws ServiceException {
		try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(o);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	protected void serialize(Object o, File file, boolean broadcast, Object key, Object value, Object oldValue)
			throws ServiceException {
		serialize(o, file);
	}

	protected void setWatchFile(File file) {
	}

	protected void setEnableWatch(boolean enable) {
	}

	protected void registerWithWatchService() {
	}

	protected void unregisterWithWatchService() {
	}
}
