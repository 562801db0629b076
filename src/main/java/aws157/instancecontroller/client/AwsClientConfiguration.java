package aws157.instancecontroller.client;

/**
 * AWS client settings that UserData carries to an instance.
 */
public class AwsClientConfiguration {
}
