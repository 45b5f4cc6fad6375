/*
 * Extracts zip archives found under one directory given on the command line, then prints lists of
 * not-a-zip, empty and failing files. For each entry of that directory, a top-level .zip file is
 * extracted into a new sibling directory named after it, and a subdirectory has the first .zip it
 * lists extracted into itself. Every output path goes through entryFile, which rejects entry names
 * that resolve outside the target directory. The other helpers map extracted projects to their
 * source directories, print such a map and write those directories as links into an XML project
 * description; main calls only extractFile.
 */
package vn.edu.dramenix.tools.zipextractor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extractor extracts the zip files contained in a directory
 *
 */
public class Extractor {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Without an argument the usage line is printed and the program exits with status 0.
		if (args.length == 0) {
			System.out.println("java utils.Extractor <path>");
			System.exit(0);
		}
		String path = args[0];
		extractFile(path);

	}

	private static void extractFile(String path) throws RuntimeException {
		String sep = File.separator;
		Stack<String> notAZipFiles = new Stack<>();
		Stack<String> emptyZipFiles = new Stack<>();
		Stack<String> errorZipFiles = new Stack<>();

		File d = new File(path);
		File[] fileOrSubDirs = d.listFiles();
		// listFiles gives null when path is not a directory or cannot be read, which ends in the
		// RuntimeException below.
		if (d != null && fileOrSubDirs != null) {
			String zfp = null; // zip file path 
			String zfn = null; // zip file name
			ZipFile zf = null;
			for (int i = 0; i < fileOrSubDirs.length; i++) {
				File fd = fileOrSubDirs[i]; // current file descriptor
				// Reset for each entry so a zip found for an earlier entry is never extracted
				// again; zfp stays null when there is nothing to extract.
				zfp = null;
				zf = null; // Zip file object
				zfn = null;
				System.out.println(">>>>>>>>");
				// In a subdirectory only the first .zip in listing order is extracted, into that
				// subdirectory; a subdirectory without one is neither extracted nor reported.
				if (!fd.isFile()) { // sub-dir is passed
					System.out.println("Dir " + fd);
					File[] files = fd.listFiles();
					File f = null;
					// files is null for an unreadable directory, which is then passed over.
					for (int j = 0; files != null && j < files.length; j++) { 
						f = files[j];
						zfn = f.getName();
						if (zfn.endsWith(".zip")) {
							zfp = f.getAbsolutePath();
							break;
						}				
					}
				} else { // main dir is passed
					System.out.println("File " + fd);
					// e.g. /data/a.zip is extracted into /data/a; mkdir leaves an existing
					// directory as it is.
					if (fd.getName().endsWith(".zip")) {
						zfn = fd.getName();
						zfp = fd.getAbsolutePath();
						// Create a sub-directory:
						fd = new File(zfp.substring(0, zfp.lastIndexOf(".zip")));
						fd.mkdir();
					} else {
						notAZipFiles.push(fd.getName());
					}					
				}
				if (zfp != null) { // zip file is found
					System.out.println("File " + zfn);
					try {
						zf = new ZipFile(new File(zfp));
						String zen = null;
						Enumeration entries = zf.entries();
						// An empty archive is recorded and skipped; continue still passes through
						// the finally below.
						if (zf.size() == 0) {
							System.err.println("Empty zip file");
							emptyZipFiles.push(zfp);
							continue;								
						}
						System.out.println("Extracting ...");
						while (entries.hasMoreElements()) {
							ZipEntry ze = (ZipEntry) entries.nextElement();
							if (ze.isDirectory()) {
								System.out.println("Directory " + ze.getName());
								File zd = entryFile(fd, ze.getName());
								// mkdir creates one level only; missing parents of a file entry
								// are created below with mkdirs instead.
								zd.mkdir();
								System.out.println("Created");								
							} else {
								zen = ze.getName();
								// Entry names use '/', whatever the system's separator.
								int sepIndx = zen.lastIndexOf('/');
								if (sepIndx > -1) {
									// e.g. entry src/a/B.java needs directory src/a, created with
									// all missing parents before the file is written.
									String dirPath = zen.substring(0, sepIndx); 
									File dirPathDir = entryFile(fd, dirPath);
									if (!dirPathDir.exists())
										dirPathDir.mkdirs();
								}
								System.out.println("> " + zen);
								/*
								 * Read from zip entry input stream and write to output
								 */
								File outFile = entryFile(fd, zen);
								// Copies in chunks of up to 1000 bytes until read returns -1; both
								// streams are closed even when the copy fails, and an existing
								// file is overwritten.
								try (InputStream is = zf.getInputStream(ze);
									BufferedOutputStream fout = new BufferedOutputStream(
										new FileOutputStream(outFile))) {
									byte data[] = new byte[1000];
									int count;
									while((count = is.read(data, 0, 1000)) != -1)
										fout.write(data, 0, count);
									fout.flush();
								}
							}
						}
					} catch (Exception e) {
						// Any failure, such as an entry name rejected by entryFile, stops this
						// archive only: files already written stay, the path is recorded and the
						// next entry is handled.
						System.err.println("Error zip file");
						e.printStackTrace();
						errorZipFiles.push(zfp);
					} finally {
						// the archive is closed on every path, the empty one included
						try {
							if (zf != null) zf.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Each list is printed in the order its names were pushed, since iterating a Stack
			// goes from bottom to top.
			if (!notAZipFiles.isEmpty()) {
				System.out.println("\n=======================================");
				System.out.println("        Not-a-zip files (" + notAZipFiles.size() + " files) ");
				System.out.println("=======================================");
				for (String file : notAZipFiles) {
					System.out.println(file);
				}
			}
			if (!emptyZipFiles.isEmpty()) {
				System.out.println("\n======================================");
				System.out.println("        Empty zip files (" + emptyZipFiles.size() + " files)");
				System.out.println("======================================");
				for (String file : emptyZipFiles) {
					System.out.println("File: " + file);
				}
			}
			if (!errorZipFiles.isEmpty()) {
				System.out.println("\n======================================");
				System.out.println("        Zip files with errors (" + errorZipFiles.size() + " files)");
				System.out.println("======================================");
				for (String file : errorZipFiles) {
					System.out.println("File: " + file);
				}
			}
			
		} else 
			throw new RuntimeException("Not a directory or no sub-directories found in " + path);

	}

	/**
	 * Runs the same walk as extractFile and also records, per archive, where its Java sources
	 * start: the key is the archive name without .zip, the value an absolute directory path
	 * derived from its first .java entry. Returns that map, or null when no archive yielded an
	 * entry.
	 */
	private static Map<String, String> extractFileOLD(String path, String rootPackageName) {
		String sep = File.separator;
		Stack<String> noZipDirs = new Stack<>();
		Stack<String> emptyZipFiles = new Stack<>();
		File d = new File(path);
		File[] fileOrSubDirs = d.listFiles();
		if (d != null && fileOrSubDirs != null) {
			String zfp = null;
			String zfn = null;
			ZipFile zf = null;	
			Map<String, String> srcMap = new HashMap<>();
			for (int i = 0; i < fileOrSubDirs.length; i++) {
				File fd = fileOrSubDirs[i]; // file descriptor
				zfp = null;
				zf = null; 
				zfn = null;
				System.out.println(">>>>>>>>");
				if (!fd.isFile()) { // sub-dir is passed
					System.out.println("Dir " + fd);
					File[] files = fd.listFiles();
					File f = null;
					for (int j = 0; files != null && j < files.length; j++) { // search for zip file in a sub-dir
						f = files[j];
						zfn = f.getName();
						if (zfn.endsWith(".zip")) {
							zfp = f.getAbsolutePath();
							break;
						}				
					}
				} else { // main dir is passed
					System.out.println("File " + fd);
					if (fd.getName().endsWith(".zip")) {
						zfn = fd.getName();
						zfp = fd.getAbsolutePath();
						// Create a sub-directory:
						fd = new File(zfp.substring(0, zfp.lastIndexOf(".zip")));
						fd.mkdir();
					}					
				}
				// Both a subdirectory without a zip and a top-level file that is not a zip land
				// here.
				if (zfp == null) {
					System.err.println("No zip files");
					noZipDirs.push(fd.getName()); // likely unzipped file directory
				}
				else {
					System.out.println("File " + zfn);
					try {
						zf = new ZipFile(new File(zfp));
						String sdn = null; // source directory name (root directory name)
						String sdp = null; // source directory path
						String zen = null;
						Enumeration entries = zf.entries();
						if (zf.size() == 0) {
							System.err.println("Empty zip file");
							emptyZipFiles.push(zfp);
							continue;								
						}
						System.out.println("Extracting ...");
						while (entries.hasMoreElements()) {
							ZipEntry ze = (ZipEntry) entries.nextElement();
							if (ze.isDirectory()) {
								System.out.println("Directory " + ze.getName());
								File zd = entryFile(fd, ze.getName());
								zd.mkdir();
								System.out.println("Created");								
							} else {
								zen = ze.getName();
								// Once sdn is set, later .java entries of the archive are not
								// used.
								if (zen.endsWith(".java") && sdn == null) {
									/*
									 * Record the path of the directory containing the root package of the java project in zip
									 */
									sdn = zfn.substring(0, zfn.lastIndexOf(".zip")); 
									int sepIndx = zen.lastIndexOf('/');
									// sdp is the entry's directory, e.g. proj/src/vn/edu/A.java
									// gives proj/src/vn/edu, or null for a file at the archive's
									// top level.
									sdp = sepIndx > -1 ? zen.substring(0, sepIndx) : null;
									
									if (rootPackageName != null) {
										/*
										 * Through the root package name, correct the source-dir path
										 */
										if (sdp != null && sdp.indexOf(rootPackageName) > -1) { // abs-zip-root-dir path of java sources
											// Cuts sdp before the first occurrence of the package
											// name, e.g. name vn and sdp proj/src/vn/edu give fd +
											// separator + proj/src/.
											sdp = fd.getAbsolutePath() + sep + sdp.substring(0, sdp.indexOf(rootPackageName)) ;										
										} else {
											System.err.println("Error: path does not contain the root package name: " +
															   rootPackageName + ": " + 
															   sdp);
											sdn = null; // so as to discard this project
										}
									} else {
										// Without a package name the last directory of sdp is
										// dropped, e.g. proj/src/vn gives fd + separator +
										// proj/src; a one-level or missing sdp gives fd itself.
										if (sdp != null && sdp.indexOf('/') > -1) {
											sdp = fd.getAbsolutePath() + sep + sdp.substring(0, sdp.lastIndexOf('/'));
										} else 
											sdp = fd.getAbsolutePath(); // top-level dir contains java sources
									}
									// An archive with the same name as an earlier one replaces its
									// entry.
									if (sdn != null) 
										srcMap.put(sdn, sdp);
								}
								System.out.println("> " + zen);
								// read from zip entry input stream and write to output
								File outFile = entryFile(fd, zen);
								try (InputStream is = zf.getInputStream(ze);
									BufferedOutputStream fout = new BufferedOutputStream(
										new FileOutputStream(outFile))) {
									byte data[] = new byte[1000];
									int count;
									while((count = is.read(data, 0, 1000)) != -1)
										fout.write(data, 0, count);
									fout.flush();
								}
							}
						}
					} catch (Exception e) {
						// Unlike extractFile, a failing archive is only printed, not listed.
						e.printStackTrace();
					} finally {
						// the archive is closed on every path, the empty one included
						try {
							if (zf != null) zf.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (!noZipDirs.isEmpty()) {
				System.out.println("\n===============================");
				System.out.println("        No zip files ");
				System.out.println("===============================");
				for (String dir : noZipDirs) {
					System.out.println("Dir: " + dir);
				}
			}
			if (!emptyZipFiles.isEmpty()) {
				System.out.println("\n===============================");
				System.out.println("        Empty zip files ");
				System.out.println("===============================");
				for (String file : emptyZipFiles) {
					System.out.println("File: " + file);
				}
			}
			// An empty map is returned as null.
			if (!srcMap.isEmpty())
				return srcMap;
		} else 
			throw new RuntimeException("Not a directory or no sub-directories found in " + path);
		
		return null;
	}
	

	/**
	 * Both paths are made canonical, which resolves .. steps, and compared with Path.startsWith,
	 * which matches whole name elements: for dir /out/a, entry ../b/x becomes /out/b/x and is
	 * rejected, and /out/ab would not count as inside /out/a. Returns the canonical target.
	 */
	private static File entryFile(File dir, String entryName) throws IOException {
		File base = dir.getCanonicalFile();
		File target = new File(dir, entryName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		return target;
	}

	/**
	 * Prints the names of the directory's direct entries, each after two dots; prints nothing for
	 * a path that is not a directory.
	 */
	private static void listDir(String dn) {
		File dir = new File(dn);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			File f = null;
			for (int j = 0; j < files.length; j++) {
				f = files[j];
				System.out.println(".." + f.getName());
			}
		}
	}

	/**
	 * Prints the subdirectories of path whose name no value of m contains, then every entry of m.
	 */
	private static void report(String path, Map<String, String> m) {
		System.out.println("-------------------------------------------");
		System.out.println("                  REPPORT");
		System.out.println("-------------------------------------------");
		File dir = new File(path);
		File[] subDirs = dir.listFiles();
		File d = null;
		boolean found = false;
		System.out.println("Sub-directories that could not be processed:");
		for (int j = 0; j < subDirs.length; j++) {
			d = subDirs[j];
			// The scan ends at the first entry that is not a directory, so entries listed after it
			// are not checked.
			if (!d.isDirectory())
				break;
			found = false;
			for (Map.Entry<String, String> e : m.entrySet()) {
				String sp = e.getValue();
				// A plain substring test: a directory named a counts as found in any path
				// containing the letter a.
				if (sp.contains(d.getName())) {
					found = true;
					break;
				}
			}
			if (!found)
				System.out.println(d.getName());
		}
		System.out.println("Source code map (" + m.size() + " entries)");
		for (Map.Entry<String, String> e : m.entrySet()) {
			System.out.println(e.getKey() + ": " + e.getValue());
		}	
	}
	
	
	/**
	 * Parse the project properties and update the source code folder path
	 * @param sourceFolders: maps the project name of and the folder containing source folder of source code
	 */
	private static void parseProject(Map<String, String> sourceFolders) {
		// Reads projectpref.xml from beside this class, adds one link element with name, type and
		// location per entry of sourceFolders, and writes the whole document to project.xml in the
		// same directory, leaving the input file as it is.
		String prjFile =  Extractor.class.getResource("projectpref.xml").getPath();
		String sep = File.separator;
		System.out.println("Read " + prjFile);
		File f = new File(prjFile);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(f);
			// Only the first projectDescription element is used.
			Element e = (Element)d.getElementsByTagName("projectDescription").item(0);
			// The tag search covers all descendants, and the first linkedResources found receives
			// the links; one is created when none exists.
			NodeList nl = e.getElementsByTagName("linkedResources");
			Element e1;
			if (nl == null || nl.getLength() == 0) {
				e1 = d.createElement("linkedResources");
				e.appendChild(e1);	
			} else 
				e1 =(Element)nl.item(0);
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			for (Map.Entry<String, String> sf :sourceFolders.entrySet()) {
				Element link = d.createElement("link");
				e1.appendChild(link);
				String n = sf.getKey();
				String p = sf.getValue();
				Element name = d.createElement("name");
				name.setTextContent(n);
				Element type = d.createElement("type");
				type.setTextContent("2");
				Element location = d.createElement("location");
				location.setTextContent(p);
				link.appendChild(name);
				link.appendChild(type);
				link.appendChild(location);
			}
			File fout = new File(prjFile.substring(0, prjFile.lastIndexOf(sep)) + sep + "project.xml");
			trans.transform(new DOMSource(d), new StreamResult(fout));
			System.out.println("Written to " + fout.getAbsolutePath());
		} catch(Exception ex) {
			// Any failure while parsing, building or writing is printed and ends the method.
			ex.printStackTrace();
		}

	}

}
