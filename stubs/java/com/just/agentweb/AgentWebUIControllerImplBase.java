/* Stand-in for AgentWeb's UI controller (com.just.agentweb); the stand-in shows no dialogs. */
package com.just.agentweb;

public class AgentWebUIControllerImplBase {
}
