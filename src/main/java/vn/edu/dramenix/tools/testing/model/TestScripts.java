package vn.edu.dramenix.tools.testing.model;

public @interface TestScripts {

	//TODO: should change to ScriptTDS field
	String[] value();
}
