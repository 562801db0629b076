/*
 * Plain mutable holder for two public RPC settings: a flag and a port.
 */
package aws157.instancecontroller.common;

public class RpcConfiguration {
	public boolean emrWhisper;
	public int legacyExternalInstanceControllerServicePort;
}
