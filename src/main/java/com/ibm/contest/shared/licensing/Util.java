package com.ibm.contest.shared.licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

public class Util {
 
  /**
	 * Utility method to create and return a string containing a formatted Admin
	 * response.
	 * 
	 * @param AdminResponse
	 *            response This contains the admin response.
	 * @param String
	 *            wrapper This is a descriptive string which is used to wrap the
	 *            response message.
	 * @param boolean
	 *            multiLine This determines whether or not the place holder
	 *            string (wrapper) is displayed as START and END block.
	 * 
	 * @return String formatted admin response.
	 */
	public static String getFormattedAdminResponse(IAdminResponse response,
			String wrapper, boolean multiLine) {
		StringBuilder sb = new StringBuilder();;
		if (multiLine) {
			sb.append(wrapper);
			sb.append("_START");
			sb.append(System.getProperty("line.separator"));
			sb.append(response.toString());
			sb.append(System.getProperty("line.separator"));
			sb.append(wrapper);
			sb.append("_END");
		} else {
			sb.append(wrapper);
			sb.append(": ");
			sb.append(" ");
			sb.append(response.toString());
		}
		return sb.toString();
	}

	/**
	 * Returns the path where the server's classes reside.
	 * 
	 * @return String describing the current execution path for server classes.
	 */
	public static String getCurrentExecutionPath() {
		URL url = Util.class.getProtectionDomain().getCodeSource()
				.getLocation();

		return url.getPath();
	}

	/**
	 * Returns an array of Strings containing the names of all files with
	 * specified extension, contained in a given folder.
	 * 
	 * @param String
	 *            directory name a directory to scan for files.
	 * @param String
	 *            extension extension of the files to retrieve.
	 * 
	 * @return String[] array with file names.
	 */
	public static String[] getFilenamesByExtension(String directory,
			final String extension) {
		File folder = new File(directory);
		return (folder.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return (filename.endsWith("." + extension));
			}
		}));
	}

	/**
	 * Returns an array of File objects containing the names of all files with
	 * specified extension, contained in a given folder.
	 * 
	 * @param String
	 *            directory name a directory to scan for files.
	 * @param String
	 *            extension extension of the files to retrieve.
	 * 
	 * @return File[] array with file names.
	 */
	public static File[] getFilesByExtension(String directory,
			final String extension) {
		File folder = new File(directory);
		return (folder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return (filename.endsWith("." + extension));
			}
		}));
	}

	/**
	 * Returns the file name prefix - that means the non-extension portion of a
	 * given file name.
	 * 
	 * @param String
	 *            filename The file name complete with its extension.
	 * 
	 * @return String The non-extension portion of a given file name.
	 */
	public static String getFilenamePrefix(String filename) {
		String[] names = filename.split("\\.");

		return (names[0]);
	}

	/**
	 * Returns a string containing a concatenation of the given prefix name and
	 * the provided extension.
	 * 
	 * @param String
	 *            name The name of the file without the extension.
	 * @param String
	 *            extension Extension of the file.
	 * 
	 * @return String
	 */
	public static String buildLicenseFilename(String name, String extension) {
		return (new String(name + "." + extension));
	}

	/**
	 * The server reads an IRequest object from the client socket and returns
	 * the request. If it fails returns null.
	 * 
	 * @param Socket
	 *            socket The socket between server and client.
	 * 
	 * @return IRequest The object of type Request sent by the client.
	 */
	public static IRequest readRequest(Socket socket) {
		IRequest request = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(socket.getInputStream());
			request = (IRequest) ois.readObject();

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return (request);
	}

	/**
	 * The server writes an IResponse object to the client socket.
	 * 
	 * @param Socket
	 *            socket The socket between server and client.
	 * @param IResponse
	 *            adminResp The response bound to the client.
	 * 
	 * @return void
	 */
	public static void writeResponse(Socket socket, IResponse adminResp) {
		ObjectOutputStream oos = null;

		try {
			oos = new ObjectOutputStream(socket.getOutputStream());
			oos.writeObject(adminResp);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Opens under the supplied server addres and port a connection and sends a
	 * admin request. The server also returns a response which gets read and
	 * returned to the client (caller).
	 * 
	 * @param IRequest
	 *            request The request to be sent to the server.
	 * @param String
	 *            serverAddress The address of the server to connect to.
	 * @param int serverPort The TCP port on which the server listens.
	 * 
	 * @return IResponse This is the response the server returns after having
	 *         executed the request.
	 */
	public static IResponse sendRequest(IRequest request, String serverAddress, int serverPort) throws Exception {
		Socket socket = null;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		IResponse response = null;

		// Send the request/command and receive the response.
		try {
			socket = new Socket(serverAddress, serverPort);

			oos = new ObjectOutputStream(socket.getOutputStream());
			oos.writeObject(request);

			// The next statement blocks! Wait until server responds.
			ois = new ObjectInputStream(socket.getInputStream());
			response = (IResponse) ois.readObject();
			
			oos.close();
			ois.close();
			socket.close();
		}
		finally {
			try
			{
				socket.close();
			}
			catch (Exception ignore) 
			{
				socket = null;
			}
		}
		return response;
	}
	
	public static License createLicenseFromXml(String xmlLicenseFilename) throws JAXBException {
		File xmlLicenseFile = new File(xmlLicenseFilename);

		return(createLicenseFromXml(xmlLicenseFile));
	}

	public static License createLicenseFromXml(File xmlLicenseFile) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(XmlLicense.class);
		Unmarshaller unmarshaller = jc.createUnmarshaller();

		// Parse without DTDs or external entities
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XmlLicense xmlLicense;
		try {
			XMLStreamReader reader = xif.createXMLStreamReader(new StreamSource(xmlLicenseFile));
			xmlLicense = (XmlLicense)unmarshaller.unmarshal(reader);
			reader.close();
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}

		return (new License(xmlLicense));
	}

	public static License createLicenseFromBytes(byte[] decodedLicenseBytes) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decodedLicenseBytes));
		License license = (License) ois.readObject();
		ois.close();

		return (license);
	}

	public static void writeXmlLicenseFile(String directory, String xmlLicenseFilename, License license) throws IOException, LicenseException, JAXBException { 
		XmlLicense xmlLicense = new XmlLicense(license);
		
		JAXBContext jc = JAXBContext.newInstance(XmlLicense.class);
		Marshaller marshaller = jc.createMarshaller(); 
		marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(xmlLicense, new File(directory, xmlLicenseFilename));
	}

	public static byte[] readBinaryLicenseFile(FileInputStream fis, int length) throws IOException {
		byte[] bytes = new byte[length];
		
		fis.read(bytes);
		fis.close();

		return(bytes);
	}

	public static byte[] readBinaryLicenseFile(String binaryLicensefilename) throws IOException {
		File file = new File(binaryLicensefilename);

		FileInputStream fis = new FileInputStream(file);

		return (readBinaryLicenseFile(fis, (int)file.length()));
	}
}//END CLASS DEFINITION Util
