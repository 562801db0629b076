/*
 * Stand-in for the outside EndPoints class, which is not served by any registry. It holds only
 * the service names that ExtraInstanceData looks endpoints up by.
 */
package com.amazon.ws.emr.core;

public class EndPoints {

    public enum Service {
        EC2,
        S3_DEFAULT
    }
}
