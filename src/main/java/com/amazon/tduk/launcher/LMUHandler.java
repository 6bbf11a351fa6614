package com.amazon.tduk.launcher;

/** The Home handler: LauncherStub opens the chosen launcher and finishes. */
public class LMUHandler extends com.amazon.tduk.utils.LauncherStub {
}
