/*
 * Holds the fixed strings of the wire protocol: request paths, request parameter names and their
 * values, tokens that appear in server text, and the field names and commands of command-mode
 * data. Every entry is a public static final String initialised with a literal, which makes it a
 * compile-time constant. The compiler copies such constants into each class that uses them, so
 * changing a value means recompiling those classes too.
 */
package com.soldanor.ls_client;

/**
 * Text constants provider.
 */
class Constants {
    
    /*
     * These fields describe the paths used to recognize different actions
     * in the web context (note: they must start with a '/').
     */
    
    public static final String pushServerCmd = "/soldanor/create_session.txt";
    /**
     * The four paths differ only in the file name under one shared directory, and each one ends in
     * .txt.
     */
    public static final String pushServerBindCmd = "/soldanor/bind_session.txt";
    public static final String pushServerControlCmd = "/soldanor/control.txt";
    
    public static final String pushServerSendMessageCmd = "/soldanor/send_message.txt";
    
    /**
     * Field name constants
     */
    public static class PushServerQuery {
    	//creation ones
        public static final String maxBandwidthKey        = "LS_requested_max_bandwidth";
        /**
         * Their names match the ConnectionInfo settings contentLength, keepaliveMillis, isPolling,
         * pollingMillis and pollingIdleMillis. The idle key's value leaves out the word polling.
         */
        public static final String contentLengthKey       = "LS_content_length";
        public static final String keepaliveMillisKey     = "LS_keepalive_millis";
        public static final String pollingKey             = "LS_polling";
        public static final String pollingMillisKey       = "LS_polling_millis";
        public static final String pollingIdleKey         = "LS_idle_millis";
        public static final String reportKey              = "LS_report_info";
        
        /**
         * These keys match ConnectionInfo.user, password and getAdapterSet. getAdapterSet yields
         * DEFAULT when adapter is null, so a value for this key can exist even when no adapter was
         * set.
         */
        public static final String userIdKey              = "LS_user";
        public static final String passwordKey            = "LS_password";
        public static final String cidKey                 = "LS_cid";
        public static final String adapterSetKey          = "LS_adapter_set";

        //principal ones
        public static final String sessionIdKey           = "LS_session";
        /**
         * opKey and opKey2 are two separate parameter names. The op strings further down, such as
         * create, add and delete, are values for them, not keys.
         */
        public static final String opKey                  = "LS_op";
        public static final String opKey2                 = "LS_op2";
        
        //push notification ones
        public static final String pnTypeKey                   = "PN_type";
        /**
         * pnTypeGcm is a value for pnTypeKey, not a parameter name like the entries around it.
         */
        public static final String pnTypeGcm                   = "GCM";
        
        public static final String pnAppIdKey                  = "PN_appId"; 
        public static final String pnDeviceTokenKey            = "PN_deviceToken";
        public static final String pnNewDeviceTokenKey         = "PN_newDeviceToken";  
        public static final String pnSubscriptionIdKey         = "PN_subscriptionId";
        
        /**
         * These four constants have no Key suffix in their Java names, but their values are still
         * PN_ parameter names.
         */
        public static final String pnCoalescing                = "PN_coalescing";
        public static final String pnReportIds                 = "PN_reportIds";
        public static final String pnReportDate                = "PN_reportDate";
        public static final String pnReportDeviceStatus        = "PN_reportDeviceStatus";
        public static final String pnReportAsMap               = "PN_reportAsMap";
        
        public static final String pnSubscriptionStatusKey     = "PN_subscriptionStatus";
        
        public static final String pnCollapseKeyKey            = "PN_collapseKey";
        public static final String pnDataKeyKey                = "PN_dataKey";
        public static final String pnDataValueKey              = "PN_dataValue";
        public static final String pnDelayWhileIdleKey         = "PN_delayWhileIdle";
        public static final String pnTimeToLiveKey             = "PN_timeToLive";
        public static final String pnTriggerKey                = "PN_trigger";
        
        
        /**
         * The operation values are all lower case. inquire_status and change_token use an
         * underscore where the Java names use camel case.
         */
        public static final String opCreate               = "create";
        public static final String opAdd                  = "add";
        public static final String opDelete               = "delete";
        public static final String opReconf               = "reconf";
        public static final String opConstrain            = "constrain";
        public static final String opDestroy              = "destroy";
        public static final String opActivate             = "activate";
        public static final String opDeactivate           = "deactivate";
        public static final String opInquire              = "inquire";
        public static final String opInquireStatus        = "inquire_status";
        public static final String opEnumerate            = "enumerate";
        public static final String opChangeToken          = "change_token";
        
        //subscription ones
        public static final String tableCode              = "LS_table";
        /**
         * groupName and pushMode have no Key suffix either, but like their neighbours they hold
         * LS_ parameter names.
         */
        public static final String groupName              = "LS_id";
        public static final String tableStartKey          = "LS_start";
        public static final String tableEndKey            = "LS_end";
        public static final String pushMode               = "LS_mode";
        public static final String schemaKey              = "LS_schema";
        public static final String dataAdapterKey         = "LS_data_adapter";
        public static final String selectorKey            = "LS_selector";
        public static final String tableBufferSizeKey     = "LS_requested_buffer_size";
        public static final String tableFrequencyKey      = "LS_requested_max_frequency";
        /**
         * unfilteredDispatching and snapshotOn hold values, not keys. snapshotOn is the text true
         * that pairs with snapshotKey.
         */
        public static final String unfilteredDispatching  = "unfiltered";
        /**
         * LS_Snapshot is the only LS_ key in this class with an upper-case letter after the
         * prefix, and the string is matched exactly as written.
         */
        public static final String snapshotKey            = "LS_Snapshot";
        public static final String snapshotOn             = "true";
        //message ones
        public static final String messageKey             = "LS_message";
        /**
         * The message keys are separate parameters. The value of messageDelayKey speaks of a
         * maximum wait, not a delay.
         */
        public static final String messageProgKey         = "LS_msg_prog";
        public static final String messageSequenceKey     = "LS_sequence";
        public static final String messageDelayKey        = "LS_max_wait";
    }

    /**
     * Two kinds of string sit here: those ending in a colon, such as SessionId:, are labels that
     * come before a value, and the rest are bare words such as OK, PROBE or END.
     */
    public static class PushServerPage {
        public static final String controlAddress         = "ControlAddress:";
        public static final String sessionId              = "SessionId:";
        public static final String keepaliveMillis        = "KeepaliveMillis:";
        public static final String maxBandwidth           = "MaxBandwidth:";
        public static final String requestLimit           = "RequestLimit:";
        public static final String serverName             = "ServerName:";
        public static final String preamble               = "Preamble:";
        public static final String okCommand              = "OK";
        public static final String probeCommand           = "PROBE";
        public static final String loopCommand            = "LOOP";
        public static final String endCommand             = "END";
        /**
         * SYNC ERROR contains a space and ends with ERROR, so a contains or endsWith test for
         * errorCommand also matches it. Only an exact comparison, or testing the longer string
         * first, keeps the two apart.
         */
        public static final String syncErrorCommand       = "SYNC ERROR";
        public static final String errorCommand           = "ERROR";
        /**
         * ERR is a prefix of ERROR, so any prefix test must check the longer string before the
         * shorter one.
         */
        public static final String eosMarker              = "EOS";
        public static final String overflowMarker         = "OV";
        public static final String doneMarker             = "DONE";
        public static final String errMarker              = "ERR";
        public static final String msgMarker              = "MSG";
        
        public static final String subscriptionIdMarker        = "SubscriptionId:";
        public static final String subscriptionsMarker         = "Subscriptions:";
        public static final String subscriptionStatusMarker    = "SubscriptionStatus:";
        public static final String restoredSubscriptionsMarker = "RestoredSubscriptions:";
        public static final String deactivatedSubscriptionsMarker = "DeactivatedSubscriptions:";
        /**
         * Both separators are a single character, a comma and a space, and neither is a regex
         * metacharacter, so String.split can use them without escaping.
         */
        public static final String subscriptionIdSeparator     = ",";
        public static final String statusAndDateSeparator = " ";
    }

    /**
     * Field name / values constants
     */
    public static class CommandMode {
        /**
         * ADD, UPDATE and DELETE are upper case, while the op values in PushServerQuery, such as
         * add and delete, are lower case, so the two sets cannot be swapped.
         */
        public static final String keyField                 = "key";
        public static final String commandField             = "command";
        public static final String addCommand               = "ADD";
        public static final String updateCommand            = "UPDATE";
        public static final String deleteCommand            = "DELETE";
    }
}
