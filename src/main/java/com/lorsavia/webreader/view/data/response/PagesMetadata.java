package com.lorsavia.webreader.view.data.response;

/**
 * The answer of WSBugReport.json, which carries only the status.
 */
public class PagesMetadata extends WSBase {
}
