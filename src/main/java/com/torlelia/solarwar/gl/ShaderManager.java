/*
 * Loads vertex and fragment shader file pairs through the ARB shader-object extension, links them
 * into programs and keeps each program handle under a string name in a static map. load works out
 * the file paths, and loadInternal builds the program through createShader, which reads the source
 * with readFile. loadInternal checks compile, link and validate status through printLogInfo. Each
 * failing step writes the shared lastError text, which load turns into a RuntimeException. The
 * setup methods push uniform values by name, and resetAll deletes every stored program.
 */
package com.torlelia.solarwar.gl;

import com.torlelia.solarwar.ResourceLoader;
import com.torlelia.solarwar.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBFragmentShader;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.ARBVertexShader;

public class ShaderManager {
	static Logger log = Logger.getLogger(ShaderManager.class.getName());
	/**
	 * Maps a shader name to its linked program handle; filled only by loadInternal on success and
	 * emptied by resetAll.
	 */
	private static Map<String, Integer> registry = new HashMap<String, Integer>();
	/**
	 * Text of the most recent failure, with stage prefixes added as the error passes up through
	 * loadInternal; load reads it to build its exception message.
	 */
	private static String lastError = "";

	/**
	 * Deletes every stored program and forgets all names, so each shader must be loaded again
	 * before get returns it.
	 */
	public static void resetAll() {
		for (Integer i : registry.values()) {
			ARBShaderObjects.glDeleteObjectARB(i);
		}
		registry.clear();
	}

	/**
	 * Reads the whole resource into one string, ending each line with a newline; returns null if
	 * opening or reading throws, so createShader can report the file.
	 */
	private static String readFile(String path) {
		StringBuilder code = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					ResourceLoader.getResourceAsStream(path)));
			String line;
			while ((line = reader.readLine()) != null) {
				code.append(line);
				code.append("\n");
			}
		} catch (Exception e) {
			log.error("Exception while reading shader file " + path, e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					log.warn("Exception while closing shader file " + path, e);
				}
			}
		}
		return code.toString();
	}

	/**
	 * Returns whether the given status query is non-zero and, when the object has an info log,
	 * logs it: at trace level on success, or at error level and into lastError on failure.
	 */
	private static boolean printLogInfo(int shader, int statusType) {
		IntBuffer iVal = BufferUtils.createIntBuffer(1);
		ARBShaderObjects.glGetObjectParameterARB(shader, statusType, iVal);

		boolean result;
		if (iVal.get() != 0) {
			result = true;
		} else {
			result = false;
		}

		iVal = BufferUtils.createIntBuffer(1);
		ARBShaderObjects.glGetObjectParameterARB(shader,
				ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB, iVal);

		int length = iVal.get();

		// The reported length counts the terminating null, so a length of 1 means an empty log and
		// nothing is fetched.
		if (length > 1) {
			ByteBuffer infoLog = BufferUtils.createByteBuffer(length);
			// flip moves the buffer back to position 0 after the get above, so the call can write
			// the returned length into it.
			iVal.flip();
			ARBShaderObjects.glGetInfoLogARB(shader, iVal, infoLog);
			byte[] infoBytes = new byte[length];
			infoLog.get(infoBytes);
			String out = new String(infoBytes);
			if (result) {
				log.trace("Shader log:\n" + out);
			} else {
				log.error("Shader error log:\n" + out);
				lastError = out;
			}
		}

		return result;
	}

	/**
	 * Creates a shader object of the given type, loads the file's source and compiles it; returns
	 * the handle, or 0 after deleting the object when any step fails.
	 */
	private static int createShader(String path, int type) {
		int vertShader = ARBShaderObjects.glCreateShaderObjectARB(type);
		if (vertShader == 0) {
			lastError = "Unable to create shader: " + path;
			log.warn(lastError);
			return 0;
		}
		String vertexCode = readFile(path);
		if (vertexCode == null) {
			log.info("No code.");
			lastError = "Unable to read shader file: " + path;
			ARBShaderObjects.glDeleteObjectARB(vertShader);
			return 0;
		}
		ARBShaderObjects.glShaderSourceARB(vertShader, vertexCode);
		ARBShaderObjects.glCompileShaderARB(vertShader);
		// When the compiler wrote a log, a failed compile leaves that log in lastError through
		// printLogInfo.
		if (!printLogInfo(vertShader,
				ARBShaderObjects.GL_OBJECT_COMPILE_STATUS_ARB)) {
			log.info("Shader compile failed.");
			ARBShaderObjects.glDeleteObjectARB(vertShader);
			return 0;
		}
		return vertShader;
	}

	/**
	 * Deletes each given handle, skipping zeros so handles from failed creation steps can be
	 * passed unchanged.
	 */
	private static void deleteObjects(int... objects) {
		for (int o : objects) {
			if (o != 0) {
				ARBShaderObjects.glDeleteObjectARB(o);
			}
		}
	}

	/**
	 * Builds one program from a vertex file and a fragment file and registers it under name; on
	 * any failure it deletes everything created so far and returns false with lastError set.
	 */
	private static boolean loadInternal(String name, String vertPath,
			String fragPath) {
		log.debug("Loading shader: \"" + name + "\"");
		// Create a shader program.
		int shader = ARBShaderObjects.glCreateProgramObjectARB();
		if (shader == 0) {
			lastError = "Unable to create shader: " + name;
			log.warn(lastError);
			return false;
		}

		int vertShader = createShader(vertPath, ARBVertexShader.GL_VERTEX_SHADER_ARB);
		int fragShader = createShader(fragPath, ARBFragmentShader.GL_FRAGMENT_SHADER_ARB);

		// Both shaders are created even if the first fails, so lastError then describes whichever
		// one failed last.
		if (vertShader == 0 || fragShader == 0) {
			log.info("Shader loading failed.");
			// Each stage prefixes lastError with its name, so a failed link yields "(linking) "
			// followed by the linker log.
			lastError = "(loading) " + lastError;
			deleteObjects(vertShader, fragShader, shader);
			return false;
		}

		ARBShaderObjects.glAttachObjectARB(shader, vertShader);
		ARBShaderObjects.glAttachObjectARB(shader, fragShader);

		ARBShaderObjects.glLinkProgramARB(shader);
		if (!printLogInfo(shader, ARBShaderObjects.GL_OBJECT_LINK_STATUS_ARB)) {
			log.info("Shader linking failed.");
			lastError = "(linking) " + lastError;
			deleteObjects(vertShader, fragShader, shader);
			return false;
		}
		ARBShaderObjects.glValidateProgramARB(shader);
		if (!printLogInfo(shader,
				ARBShaderObjects.GL_OBJECT_VALIDATE_STATUS_ARB)) {
			log.info("Shader validation failed.");
			lastError = "(validation) " + lastError;
			deleteObjects(vertShader, fragShader, shader);
			return false;
		}

		// Once linked, the separate shader objects are not needed; deleting them while they are
		// attached only flags them, and the program keeps its linked code.
		ARBShaderObjects.glDeleteObjectARB(vertShader);
		ARBShaderObjects.glDeleteObjectARB(fragShader);

		// A repeated name replaces the earlier handle in the map.
		registry.put(name, shader);
		return true;
	}

	public static void load(String name) {
		// See if we have a theme override.
		String remapName = Util.getThemeInfo().getParameterValue(
				"shader-" + name, false, String.class, name);

		// With no theme override the name is used as is, so "glow" loads
		// resource/shaders/glow.vert and resource/shaders/glow.frag; the map key stays the
		// original name even when the files are remapped.
		String vertPath = "resource/shaders/" + remapName + ".vert";
		String fragPath = "resource/shaders/" + remapName + ".frag";
		load(name, vertPath, fragPath);
	}

	private static void load(String name, String vertPath, String fragPath) {
		if (!loadInternal(name, vertPath, fragPath)) {
			// Log line breaks become CRLF before the text goes into the exception message.
			lastError = lastError.replaceAll("\n", "\r\n");
			throw new RuntimeException("Loading of shader '" + name
					+ "' failed. Reason follows: [" + lastError + "]");
		}
	}

	/**
	 * The uniform calls act on the currently bound program, so callers must bind shader first, as
	 * Sprite.draw does. A name the program lacks gives location -1, which OpenGL ignores.
	 */
	public static void setupIntegerParameters(int shader,
			Map<String, Integer> integerParams) {
		for (String key : integerParams.keySet()) {
			int uniform = ARBShaderObjects.glGetUniformLocationARB(shader, key);
			int value = integerParams.get(key);
			ARBShaderObjects.glUniform1iARB(uniform, value);
		}

	}
	/**
	 * Works like setupIntegerParameters but sets float uniforms; Sprite.draw uses it for its
	 * per-draw values.
	 */
	public static void setupFloatParameters(int shader,
			Map<String, Float> floatParams) {
		for (String key : floatParams.keySet()) {
			int uniform = ARBShaderObjects.glGetUniformLocationARB(shader, key);
			float value = floatParams.get(key);
			ARBShaderObjects.glUniform1fARB(uniform, value);
		}
	}

	/**
	 * Uploads each buffer as a float array uniform, using the floats between the buffer's position
	 * and its limit.
	 */
	public static void setupFloatParameterArrays(int shader,
			Map<String, FloatBuffer> floatBufferParams) {
		for (String key : floatBufferParams.keySet()) {
			int uniform = ARBShaderObjects.glGetUniformLocationARB(shader, key);
			FloatBuffer value = floatBufferParams.get(key);
			ARBShaderObjects.glUniform1ARB(uniform, value);
		}
	}

	/**
	 * Returns the program handle for a name, or null if the name was never loaded or resetAll has
	 * run since.
	 */
	public static Integer get(String name) {
		return registry.get(name);
	}

}
