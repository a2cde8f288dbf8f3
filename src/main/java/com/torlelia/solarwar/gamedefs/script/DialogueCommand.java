/*
 * Script command carrying a content string, which parseContentObject resolves into an object
 * through the engine's getVarTarget. The resolved object is stored on a shallow clone, so this
 * instance's own parsed object is left untouched.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

public class DialogueCommand extends Command implements Cloneable {

	private String content;

	private Object parsedContentObject = null;

	public Object getParsedContentObject() {
		return parsedContentObject;
	}

	public void setParsedContentObject(Object parsedContentObject) {
		this.parsedContentObject = parsedContentObject;
	}

	public DialogueCommand parseContentObject(ScriptEngine engine) {
		try {
			DialogueCommand dc = (DialogueCommand) this.clone();
			dc.setParsedContentObject(engine.getVarTarget(content, true));
			return dc;
		} catch (CloneNotSupportedException cne) {
			throw new RuntimeException("Unable to clone DialogueCommand.", cne);
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
