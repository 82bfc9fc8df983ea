/*
 * Supplies the drawing activity with a fixed file-provider authority and a JS bridge subclass that
 * adds no members.
 */
package com.drararo.omber.android;

public class DrawActivity extends DrawActivityBase{


	@Override
	String getFileProviderAuthority(){
		return "com.drararo.omberexpress.fileprovider";
	}

	@Override
	protected OmberJsBridge createAndroidJsBridge() {
		return new OmberExpressJsBridge();
	}

	class OmberExpressJsBridge extends DrawActivityBase.OmberJsBridge {

	};



}
