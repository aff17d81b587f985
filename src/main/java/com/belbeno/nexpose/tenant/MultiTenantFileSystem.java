package com.belbeno.nexpose.tenant;

import com.belbeno.assessment.policy.tenant.MultiTenantFileSystemException;
import com.belbeno.multitenant.silo.ISiloIDProvider;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.StringUtils;

/**
 * Multi tenant file system provides access to a read / write file system for the storage of Nexpose policies as
 * user readable files.  This file system provides 3 areas where files can be stored: built in, global and silo.
 *
 * Built In - These are files that are provided with the application.
 *
 * Global   - These files are custom files that are available to all tenants within the deployment.
 *
 * Silo     - These files are custom files that can only be accessed by users within the owning silo.
 *
 */
public abstract class MultiTenantFileSystem {

	private Set<String> m_fileExtenstions;
	private ISiloIDProvider m_siloIDProvider;

	private Path m_baseDir;
	private Path m_builtInDir;
	private Path m_globalDir;
	private Path m_siloDir;

	private String m_filePatterns;

	protected Map<Class<?>, String> m_classExtensionMap = new HashMap<>();

	/**
	 * Only the global and silo areas are created, and only one level deep, so baseDir/custom must
	 * already exist; the built-in directory is never created here.
	 */
	public MultiTenantFileSystem(Path baseDir, List<String> fileExtensions, Map<Class<?>, String> classExtensionMap) throws MultiTenantFileSystemException {
		m_baseDir = baseDir;
		m_builtInDir = m_baseDir.resolve("builtin");
		m_globalDir = m_baseDir.resolve("custom/global");
		m_siloDir = m_baseDir.resolve("custom/silo");

		// Duplicate extensions collapse in the set, and every later lookup tries each extension in
		// this set.
		m_fileExtenstions = new HashSet<>(fileExtensions);

		// For extensions xml and json this builds a glob like "*.{xml,json}", in the set's
		// iteration order. It is built once, so later changes to the extension set do not reach
		// it.
		m_filePatterns = "*.{" + StringUtils.collectionToCommaDelimitedString(m_fileExtenstions) + "}";

		// Every class must map to a supported extension, or construction fails before any
		// directory is created.
		for(Map.Entry<Class<?>, String> entry : classExtensionMap.entrySet()) {
			if(!m_fileExtenstions.contains(entry.getValue())) {
				throw new MultiTenantFileSystemException(MultiTenantFileSystemException.ErrorCode.EXTENSION_NOT_SUPPORTED,
						"The extension " + entry.getValue() + " is not supported ", entry.getValue());
			}
		}

		// The caller's map is kept as given, replacing the empty default; entries added to it
		// later skip the check above.
		m_classExtensionMap = classExtensionMap;

		initializeCustomDirectory(m_globalDir);
		initializeCustomDirectory(m_siloDir);
	}

	/**
	 * Fetch the file extensions that are supported by this file system.  This method is useful when trying to determine
	 * how to place a file into the file system.
	 *
	 * @return The set of file extensions supported by this file system.
	 */
	public Set<String> getFileExtensions() {
		// This is the live set used for every lookup, not a copy.
		return m_fileExtenstions;
	}

	/**
	 * Determine if the specified built in file exists.  If the file exists with one of the supported extensions, then
	 * it will match.
	 *
	 * @param fileName The file name without an extension.
	 * @return True if the file exists, false if not.
	 */
	public boolean doesBuiltInFileExist(String fileName) {
		Objects.requireNonNull(fileName, "The fileName parameter cannot be null");
		return fileExist(m_builtInDir, fileName);
	}

	/**
	 * Determine if a globally mapped file exists.  If the file exist with one of the supported extensions, then it
	 * will match.
	 *
	 * @param fileName The file name without an extension.
	 * @return True if the file exists, false if not.
	 */
	public boolean doesGlobalFileExist(String fileName) {
		Objects.requireNonNull(fileName, "The fileName parameter cannot be null");
		return fileExist(m_globalDir, fileName);
	}

	/**
	 * Determine if a silo mapped file exists.  If the file exist with one of the support extenstions, then it will match.
	 * The file test is done for the silo of the logged in user.
	 *
	 * @param fileName The file name for the file to look for without an extension
	 * @return True if the file exists, false if not.
	 */
	public boolean doesSiloFileExist(String fileName) {
		Objects.requireNonNull(fileName, "The fileName parameter cannot be null");
		return fileExist(getSiloDir(), fileName);
	}

	/**
	 * Get a list of all the files defined by the built in namespace.
	 *
	 * @param includeExtension True will return the pure file name with extension included, false will trim all extensions.
	 * @return A list of file names with or without extensions as defined by the includeExtension parameter.
	 * @throws IOException thrown when there is an issue accessing the built in directory.
	 */
	public List<String> getBuiltInFileNames(boolean includeExtension) throws IOException {
		// The built-in directory is not created by this class, so listing it throws if it is
		// absent.
		return getFileNames(m_builtInDir, includeExtension);
	}

	/**
	 * Get a list of all the files defined by the global namespace.
	 *
	 * @param includeExtension True will return the pure file name with extension included, false will trim all extensions.
	 * @return A list of file names with or without extensions as defined by the includeExtension parameter.
	 * @throws IOException thrown when there is an issue accessing the global directory.
	 */
	public List<String> getGlobalFileNames(boolean includeExtension) throws IOException {
		return getFileNames(m_globalDir, includeExtension);
	}

	/**
	 * Get a list of all the files defined by the shile namespace.
	 *
	 * @param includeExtension True will return the pure file name with extension included, false will trim all extensions.
	 * @return A list of file names with or without extensions as defined by the includeExtension parameter.
	 * @throws IOException thrown when there is an issue accessing the silo directory.
	 */
	public List<String> getSiloFileNames(boolean includeExtension) throws IOException {
		return getFileNames(getSiloDir(), includeExtension);
	}

	/**
	 * Get the path to the specified file if it exists.  If the file does not exist then null is returned.
	 *
	 * The search for the file is done in the following precendence:
	 *
	 * 1.  Built in files
	 * 2.  Global files
	 * 3.  Silo files
	 *
	 *  In the situation where you have the same file in multiple namespaces, the one with the highest precendence will
	 *  be returned.
	 *
	 * @param fileName The file name for the policy to get.
	 * @return The path to the policy file or null if it does not exist.
	 * @throws MultiTenantFileSystemException when more than one file exists for the specified file name
	 */
	public Path getFileIfExists(String fileName) throws MultiTenantFileSystemException {
		Objects.requireNonNull(fileName, "The fileName parameter cannot be null");

		// Built-in files shadow global ones, which shadow silo ones. A name conflict in an earlier
		// area throws before later areas are searched.
		Path target = getBuiltInFileIfExists(fileName);

		if(target != null) {
			return target;
		}

		target = getGlobalFileIfExists(fileName);

		if(target != null) {
			return target;
		}

		target = getSiloFileIfExists(fileName);

		if(target != null) {
			return target;
		}

		return null;
	}

	/**
	 * Get a file from the built in namespace if the file exists.  If the file does not exist then null is returned.
	 *
	 * @param fileName The name of the built in file to retrieve.
	 * @return The path to the built in file or null if it does not exist.
	 * @throws MultiTenantFileSystemException when more than one file exists for the specified file name
	 */
	public Path getBuiltInFileIfExists(String fileName) throws MultiTenantFileSystemException {
		Objects.requireNonNull(fileName, "The fileName parameter cannot be null");
		return getFileIfExists(m_builtInDir, fileName);
	}

	/**
	 * Get a file from the global namespace if the file exists.  If the file does not exist null is returned.
	 *
	 * @param fileName The name of the global file to retrieve.
	 * @return The path to the global file or null if it does not exist.
	 * @throws MultiTenantFileSystemException when more than one file exists for the specified file name
	 */
	public Path getGlobalFileIfExists(String fileName) throws MultiTenantFileSystemException {
		Objects.requireNonNull(fileName, "The fileName parameter cannot be null");
		return getFileIfExists(m_globalDir, fileName);
	}

	/**
	 * Get a file from the silo namespace if the file exists.  If the file does not exist null is returned.
	 *
	 * @param fileName The name of the silo file to retrieve.
	 * @return The path to the silo file or null if it does not exist.
	 * @throws MultiTenantFileSystemException when more than one file exists for the specified file name
	 */
	public Path getSiloFileIfExists(String fileName) throws MultiTenantFileSystemException {
		Objects.requireNonNull(fileName, "The fileName parameter cannot be null");
		return getFileIfExists(getSiloDir(), fileName);
	}

	/**
	 * Store the specified file in the built-in file system.  If the file is to be stored then it is checked
	 * to see if it already exist.  If it does exist then an exception is triggered.  If the file is to be
	 * moved the file will be replaced.
	 *
	 * @param source The file to store in the file system.
	 * @param move  True means the file will be moved into the file system.  False means that the file will be copied.
	 * @return The target location of where the file was stored.
	 * @throws IOException Thrown when there is a problem moving or copying the file.
	 * @throws MultiTenantFileSystemException Thrown when there files extension is not supported by the file system.
	 */
	public Path storeBuiltInFile(Path source, boolean move) throws IOException, MultiTenantFileSystemException {
		Objects.requireNonNull(source, "The source parameter cannot be null");
		return storeFile(source, m_builtInDir, move);
	}

	/**
	 * Store the specified file in the global file system.  If the file is to be stored then it is checked
	 * to see if it already exist.  If it does exist then an exception is triggered.  If the file is to be
	 * moved the file will be replaced.
	 *
	 * @param source The file to store in the file system.
	 * @param move  True means the file will be moved into the file system.  False means that the file will be copied.
	 * @return The target location of where the file was stored.
	 * @throws IOException Thrown when there is a problem moving or copying the file.
	 * @throws MultiTenantFileSystemException Thrown when there files extension is not supported by the file system.
	 */
	public Path storeGlobalFile(Path source, boolean move) throws IOException, MultiTenantFileSystemException {
		Objects.requireNonNull(source, "The source parameter cannot be null");
		return storeFile(source, m_globalDir, move);
	}

	/**
	 * Store the specified file in the sile file system for the silo of the current logged in user.  If the file is to be stored
	 * then it is checked to see if it already exists.  If it does exist then an exception is triggered.  If the file is to be
	 * moved the file will be replaced.
	 *
	 * @param source The file to store in the file system.
	 * @param move  True means the file will be moved into the file system.  False means that the file will be copied.
	 * @return The target location of where the file was stored.
	 * @throws IOException Thrown when there is a problem moving or copying the file.
	 * @throws MultiTenantFileSystemException Thrown when there files extension is not supported by the file system.
	 */
	public Path storeSiloFile(Path source, boolean move) throws IOException, MultiTenantFileSystemException {
		Objects.requireNonNull(source, "The source parameter cannot be null");
		return storeFile(source, getSiloDir(), move);
	}

	/**
	 * The ISiloIDProvider that is used to determine what silo to limit the active silo file system to.
	 * @param siloIDProvider The silo based ID provider
	 */
	public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
		m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The siloIDProvider must be provided.");
	}

	/**
	 * Resolve a specific name into a absolute path for the built in directory.
	 * @param relative The name of the file to resolve under the built in directory.
	 * @return The resolved path for the specified file name.
	 */
	public Path resolveBuiltInPath(String relative) {
		Objects.requireNonNull(relative, "The fileName parameter cannot be null");
		return m_builtInDir.resolve(relative);
	}

	/**
	 * Resolve a specific name into a absolute path for the global directory.
	 * @param relative The name of the file to resolve under the global directory.
	 * @return The resolved path for the specified file name.
	 */
	public Path resolveGlobalPath(String relative) {
		Objects.requireNonNull(relative, "The fileName parameter cannot be null");
		return m_globalDir.resolve(relative);
	}

	/**
	 * Resolve a specific name into an absolute path for the silo directory of the silo the silo ID provider
	 * is pointing to.
	 * @param relative The name of the file to resolve under the silo directory.
	 * @return The resolved path for the specified file name in the selected silo.
	 */
	public Path resolveSiloPath(String relative) {
		Objects.requireNonNull(relative, "The fileName parameter cannot be null");
		return getSiloDir().resolve(relative);
	}

	/**
	 * A class missing from m_classExtensionMap fails with a NullPointerException, and target needs
	 * a parent directory. With Foo mapped to xml, /d/report becomes /d/report.xml and
	 * /d/report.json throws EXTENSION_CLASS_NOT_SUPPORTED.
	 */
	protected Path validateTarget(Class<?> clazz, Path target) throws MultiTenantFileSystemException {
		// Only the text after the last dot counts: v1.2 has extension 2, so it is checked rather
		// than extended.
		String ext = FilenameUtils.getExtension(target.toString());

		if(ext.isEmpty()) {
			target = target.getParent().resolve(appendExtension(target.getFileName().toString(), m_classExtensionMap.get(clazz)));
		} else {
			if(!m_classExtensionMap.get(clazz).equals(ext)) {
				throw new MultiTenantFileSystemException(MultiTenantFileSystemException.ErrorCode.EXTENSION_CLASS_NOT_SUPPORTED,
						"The class " + clazz + " does not support the extension " + ext, clazz, ext);
			}
		}

		return target;
	}

	/**
	 * Same rule as validateTarget, on a bare name: with Foo mapped to xml, report becomes
	 * report.xml.
	 */
	protected String validateFileName(Class<?> clazz, String fileName) throws MultiTenantFileSystemException {
		String ext = FilenameUtils.getExtension(fileName);

		if(ext.isEmpty()) {
			fileName = appendExtension(fileName, m_classExtensionMap.get(clazz));
		} else {
			if(!m_classExtensionMap.get(clazz).equals(ext)) {
				throw new MultiTenantFileSystemException(MultiTenantFileSystemException.ErrorCode.EXTENSION_CLASS_NOT_SUPPORTED,
						"The class type " + clazz + " does not support the extension " + ext, clazz, ext);
			}
		}

		return fileName;
	}

	protected String appendExtension(String fileName, String ext) {
		// The extra character is the dot between name and extension.
		StringBuilder builder = new StringBuilder(fileName.length() + ext.length() + 1);
		builder.append(fileName);
		builder.append('.');
		builder.append(ext);

		return builder.toString();
	}

	/**
	 * The file keeps its own name and must carry a supported extension. The silo subdirectory is
	 * not created here, so storing into a new silo fails with an IOException.
	 */
	private Path storeFile(Path source, Path baseDir, boolean move) throws IOException, MultiTenantFileSystemException {
		Path fileName = source.getFileName();
		String ext = FilenameUtils.getExtension(fileName.toString());

		if(!m_fileExtenstions.contains(ext)) {
			throw new MultiTenantFileSystemException(MultiTenantFileSystemException.ErrorCode.EXTENSION_NOT_SUPPORTED, ext);
		}

		Path target = baseDir.resolve(source.getFileName());

		// A move overwrites an existing file; a copy does not, and throws
		// FileAlreadyExistsException if the target exists.
		if(move) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
		}
		return target;
	}

	/**
	 * Only files matching the supported-extension glob are listed. With extensions trimmed, p.xml
	 * and p.json both yield p, so names can repeat. A missing directory throws an IOException.
	 */
	private List<String> getFileNames(Path directory, boolean includeExtension) throws IOException {
		List<String> names = new ArrayList<>();

		try(DirectoryStream<Path> stream = Files.newDirectoryStream(directory, m_filePatterns)) {
			for(Path path : stream) {
				if(!includeExtension) {
					names.add(FilenameUtils.getBaseName(path.getFileName().toString()));
				} else {
					names.add(path.getFileName().toString());
				}
			}
		}

		return names;
	}

	/**
	 * An explicit extension is checked as given, even one the file system does not support; a bare
	 * name matches any supported extension.
	 */
	private boolean fileExist(Path directory, String fileName) {
		String ext = FilenameUtils.getExtension(fileName);

		if(!ext.isEmpty()) {
			return Files.exists(directory.resolve(fileName));
		} else {
			for(String extension : m_fileExtenstions) {
				Path target = directory.resolve(appendExtension(fileName, extension));
				if(Files.exists(target)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A bare name that exists with two supported extensions, such as p.xml and p.json, is a
	 * NAME_CONFLICT; a name with an explicit extension never conflicts.
	 */
	private Path getFileIfExists(Path directory, String fileName) throws MultiTenantFileSystemException {
		String ext = FilenameUtils.getExtension(fileName);
		Path target = null;
		boolean conflict = false;

		if(!ext.isEmpty()) {
			if(Files.exists(directory.resolve(fileName))) {
				target = directory.resolve(fileName);
			}
		} else {
			for(String extension : m_fileExtenstions) {
				Path tmpTarget = directory.resolve(appendExtension(fileName, extension));
				if(Files.exists(tmpTarget)) {
					if(target == null) {
						target = tmpTarget;
					} else {
						conflict = true;
						// One duplicate is enough to fail, so the search stops.
						break;
					}
				}
			}
		}

		if(conflict) {
			throw new MultiTenantFileSystemException(MultiTenantFileSystemException.ErrorCode.NAME_CONFLICT,
					"More than one file exists for " + fileName + " under the same directory.", fileName);
		}

		return target;
	}

	private void initializeCustomDirectory(Path directory) throws MultiTenantFileSystemException {
		if(!Files.exists(directory)) {
			try {
				// createDirectory does not create parents, and the cause of a failure is not kept
				// in the thrown exception.
				Files.createDirectory(directory);
			} catch (IOException e) {
				throw new MultiTenantFileSystemException(MultiTenantFileSystemException.ErrorCode.FILE_NOT_CREATED,
						"Unable to create custom directory " + directory.toString());
			}
		}
	}

	private Path getSiloDir() {
		// setSiloIDProvider must be called first. The silo is read on each call, so every silo
		// operation uses the provider's current silo.
		return m_siloDir.resolve(m_siloIDProvider.getID().getID());
	}
}
