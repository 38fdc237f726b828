/*
 * Holds the numeric codes for Titan reports and turns them into the main type, subtype and group
 * id that a report needs. convertProfileType2SubType maps a kTrp profile code and a success flag
 * to a subtype under main type 3. convertTitanTasksubType maps two task flags to a subtype under
 * main type 2. getGroupidFromTypeAndSubType maps a main type and subtype pair to a group id.
 * Unmapped input gives -1 from the first method and 0 from the last, and passing -1 on to the last
 * also gives 0.
 */
package com.valdanor.basiccomponent.titan.constant;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.profiler.LongLinkBackGroundStatusMonitor;

/**
 * All members are static constants or static methods; nothing here holds state.
 */
public class TitanReportHelper {
    /**
     * The kTrp codes are the profileType input of convertProfileType2SubType, and each name's
     * suffix repeats its value.
     */
    public static final int kTrpLongConnecting_1 = 1;
    public static final int kTrpLongHolding_2 = 2;
    public static final int kTrpLinkDoneCost_16 = 16;
    public static final int kTrpLonglinkProperty_9 = 9;
    public static final int kTrpTitanStartProperty_11 = 11;

    public static final int kTrpPushErr_7 = 7;
    public static final int kTrpPushAck_8 = 8;
    public static final int kTrpPushAbstract_6 = 6;
    public static final int kTrpReconnect_13 = 13;
    public static final int kTrpNetworkSpeedTest_10 = 10;

    public static final int kTrpMulticastAbstract_12 = 12;
    public static final int kTrpMultiLinkAbstract_14 = 14;
    public static final int kTrpSessionConnecting_3 = 3;
    public static final int kTrpSessionHolding_4 = 4;
    public static final int kTrpConnectRate_5 = 5;
    /**
     * 15 and kTrpLinkDoneCost_16 have no case in convertProfileType2SubType, so both map to -1 and
     * then to group id 0.
     */
    public static final int kTrpMamotError_15 = 15;

    public static final int kTrpLongConnectStart_17 = 17;
    public static final int kTrpSessionConnectStart_18 = 18;

    /**
     * 19 and 20 become subtypes 26 and 27 under main type 3, which map to group ids 90545 and
     * 90557.
     */
    public static final int kTrpPowerPorfileSingle_19 = 19;

    public static final int kTrpPowerProfilePhase_20 = 20;

    public static final class TitanMarMotErrorType {
        public static final int marmotError = 1;
    }

    /**
     * Main type 1 has a single subtype: the pair (1, 1) maps to 10084, and any other subtype under
     * it maps to 0.
     */
    public static final class TitanError {
        public static final int main_type_1 = 1;
        public static final int subtype_for_titan_error_1 = 1;
    }

    /**
     * convertTitanTasksubType picks one of these four from its flags. Both flags true give 1 and
     * both false give 4.
     */
    public static final class TitanTaskType {
        public static final int main_type_2 = 2;
        public static final int subtype_new_inner_titan_task_1 = 1;
        public static final int subtype_new_titan_task_2 = 2;
        public static final int subtype_old_inner_titan_task_3 = 3;
        public static final int subtype_old_titan_task_4 = 4;
    }

    /**
     * Subtypes 1 to 18 come in pairs for profile codes 1 to 9, with the odd value for success and
     * the even value for failure.
     */
    public static final class TitanProfileType {
        public static final int main_type_3 = 3;
        public static final int subtype_for_new_tcp_handshake_1 = 1;
        public static final int subtype_for_old_tcp_handshake_2 = 2;
        public static final int subtype_for_new_longlink_continue_time_3 = 3;
        public static final int subtype_for_old_longlink_continue_time_4 = 4;
        public static final int subtype_for_new_session_handshake_5 = 5;
        public static final int subtype_for_old_session_handshake_6 = 6;
        public static final int subtype_for_new_session_continue_time_7 = 7;
        public static final int subtype_for_old_session_continue_time_8 = 8;
        public static final int subtype_for_new_connect_rate_9 = 9;
        public static final int subtype_for_old_connect_rate_10 = 10;
        public static final int subtype_for_new_push_overview_11 = 11;
        public static final int subtype_for_old_push_overview_12 = 12;
        public static final int subtype_for_new_push_error_13 = 13;
        public static final int subtype_for_old_push_error_14 = 14;
        public static final int subtype_for_new_push_ack_count_15 = 15;
        public static final int subtype_for_old_push_ack_count_16 = 16;
        public static final int subtype_for_new_gateway_ip_quality_17 = 17;
        public static final int subtype_for_old_gateway_ip_quality_18 = 18;
        /**
         * 19 to 23 are single subtypes that profile codes 10 to 14 reach regardless of success.
         */
        public static final int subtype_for_network_speed_test_19 = 19;
        public static final int subtype_for_new_titan_start_20 = 20;

        public static final int subtype_for_new_multicast_21 = 21;
        public static final int subtype_for_new_longlink_retry_connect_info_monitor_22 = 22;
        public static final int subtype_for_new_longlink_trp_multiLinkAbstract_23 = 23;

        /**
         * 24 to 27 come from profile codes 17 to 20, each being the code plus 7.
         */
        public static final int subtype_for_trplong_connect_start_24 = 24;

        public static final int subtype_for_trp_session_connect_start_25 = 25;

        public static final int subtype_for_trp_power_profile_single_26 = 26;
        public static final int subtype_for_trp_power_profile_phase_27 = 27;
    }

    /**
     * For codes 1 to 9 the subtype is 2*code-1 on success and 2*code on failure. Example: code 5
     * gives 9 or 10, which getGroupidFromTypeAndSubType turns into 10113 or 10101. Codes 10 to 14
     * give code+9 and codes 17 to 20 give code+7, ignoring success. Any other code, such as 0, 15,
     * 16 or a negative value, is logged and returns -1.
     */
    public static int convertProfileType2SubType(int profileType, boolean success) {
        switch (profileType) {
            case 1:
                // The case labels are literal numbers rather than the kTrp constants, so
                // renumbering a kTrp code also means changing this switch.
                return success ? TitanProfileType.subtype_for_new_tcp_handshake_1 : TitanProfileType.subtype_for_old_tcp_handshake_2;

            case 2:
                return success ? TitanProfileType.subtype_for_new_longlink_continue_time_3 : TitanProfileType.subtype_for_old_longlink_continue_time_4;

            case 3:
                return success ? TitanProfileType.subtype_for_new_session_handshake_5 : TitanProfileType.subtype_for_old_session_handshake_6;

            case 4:
                return success ? TitanProfileType.subtype_for_new_session_continue_time_7 : TitanProfileType.subtype_for_old_session_continue_time_8;

            case 5:
                return success ? TitanProfileType.subtype_for_new_connect_rate_9 : TitanProfileType.subtype_for_old_connect_rate_10;

            case 6:
                return success ? TitanProfileType.subtype_for_new_push_overview_11 : TitanProfileType.subtype_for_old_push_overview_12;

            case 7:
                return success ? TitanProfileType.subtype_for_new_push_error_13 : TitanProfileType.subtype_for_old_push_error_14;

            case 8:
                return success ? TitanProfileType.subtype_for_new_push_ack_count_15 : TitanProfileType.subtype_for_old_push_ack_count_16;

            case 9:
                return success ? TitanProfileType.subtype_for_new_gateway_ip_quality_17 : TitanProfileType.subtype_for_old_gateway_ip_quality_18;

            // From here on the success flag has no effect on the result.
            case 10:
                return TitanProfileType.subtype_for_network_speed_test_19;

            case 11:
                return TitanProfileType.subtype_for_new_titan_start_20;

            case 12:
                return TitanProfileType.subtype_for_new_multicast_21;

            case 13:
                return TitanProfileType.subtype_for_new_longlink_retry_connect_info_monitor_22;

            case 14:
                return TitanProfileType.subtype_for_new_longlink_trp_multiLinkAbstract_23;

            // No cases exist for 15 and 16, so those codes reach the default branch.
            case 17:
                return TitanProfileType.subtype_for_trplong_connect_start_24;

            case 18:
                return TitanProfileType.subtype_for_trp_session_connect_start_25;

            case 19:
                return TitanProfileType.subtype_for_trp_power_profile_single_26;

            case 20:
                return TitanProfileType.subtype_for_trp_power_profile_phase_27;

            // -1 matches no subtype under main type 3, so getGroupidFromTypeAndSubType(3, -1)
            // returns 0.
            default:
                Logger2.error("TitanReportHelper", "convertProfileType2SubType profileType:%d mismatch", profileType);
                return -1;
        }
    }

    /**
     * The mapping is (newRule, innerTask): (false, false) to 4, (true, false) to 3, (false, true)
     * to 2, and (true, true) to 1.
     */
    public static int convertTitanTasksubType(boolean newRule, boolean innerTask) {
        if (!newRule && !innerTask) {
            return TitanTaskType.subtype_old_titan_task_4;
        } else if (newRule && !innerTask) {
            return TitanTaskType.subtype_old_inner_titan_task_3;
        } else if (!newRule && innerTask) {
            return TitanTaskType.subtype_new_titan_task_2;
        } else if (newRule && innerTask) {
            return TitanTaskType.subtype_new_inner_titan_task_1;
        }

        return -1;
    }


    /**
     * Main type 4 has a single subtype 1, whose group id is taken from
     * LongLinkBackGroundStatusMonitor.CMT_PB_GROUP_ID rather than a literal.
     */
    public static final class LongLinkBackGroundStatusType {
        public static final int main_type_4 = 4;
        public static final int subtype_longlink_back_fround_status = 1;
    }

    /**
     * mainType, subType, groupId 映射关系如下：
     * 1,1, 10084 titan_error
     * 2,1, 10120 new_inner_titan_task_status
     * 2,2, 10119 new_titan_task_status
     * 2,3, 10108 old_inner_titan_task_status
     * 2,4, 10107 old_titan_task_status
     * 3,1,10456 new_tcp
     * 3,2,10096 old_tcp
     * 3,3,70064 new_longlink_continue_time
     * 3,4,10097 old_longlink_continue_time
     * 3,5,10458 new_session_handshake
     * 3,6,10098 old_session_handshake
     * 3,7,10451 new_session_continue_time
     * 3,8,10099 old_session_continue_time
     * 3,9,10113 new_push_connect_rate
     * 3,10,10101 old_push_connect_rate
     * 3,11,10114 new_push_percentage
     * 3,12,10102 old_push_percentage
     * 3,13,10115 new_push_error
     * 3,14,10103 old_push_error
     * 3,15,10116 new_push_ack_count
     * 3,16,10104 old_push_ack_count
     * 3,17,10450 new_gateway_iq
     * 3,18,10105 old_gateway_iq
     * 3,19,10121 network_speed_test
     * 3,20,10869 new_titan_start
     * 3,21,10162 new_multicast
     * 3,22,10222 new_longlink retryconnect info
     * 3,23,10264 new_longlink trp multiLinkAbstract
     * 3,24,10466 new_longlink trplong connect start
     * 3,25,10464 new_trp session connect start
     * 3,26,90545 new_trp power profile single
     * 3,27,90557 new_trp power profile phase
     * 4,1 LongLinkBackGroundStatusMonitor.CMT_PB_GROUP_ID longlink_back_fround_status
     * anything else maps to 0
     */
    public static int getGroupidFromTypeAndSubType(int mainType, int subType) {
        // The outer switch picks the main type and the inner switch the subtype. A known main type
        // with an unknown subtype breaks out of both switches, and an unknown main type matches no
        // case, so both end at return 0. Example: (3, 9) returns 10113, while (2, 5) and (5, 1)
        // return 0.
        switch (mainType) {
            case TitanError.main_type_1:
                switch (subType) {
                    case TitanError.subtype_for_titan_error_1: {
                        return 10084;
                    }
                    default: {
                        break;
                    }
                }
                // Without this break, control would fall into main type 2's case and look the
                // subtype up there, so (1, 2) would return 10119 instead of 0.
                break;
            case TitanTaskType.main_type_2:
                switch (subType){
                    case TitanTaskType.subtype_new_inner_titan_task_1: {
                        return 10120;
                    }
                    case TitanTaskType.subtype_new_titan_task_2: {
                        return 10119;
                    }
                    case TitanTaskType.subtype_old_inner_titan_task_3: {
                        return 10108;
                    }
                    case TitanTaskType.subtype_old_titan_task_4: {
                        return 10107;
                    }
                    default: {
                        break;
                    }
                }
                break;

            // These labels use the TitanProfileType constants, so renumbering a subtype moves both
            // its result in convertProfileType2SubType and its lookup here.
            case TitanProfileType.main_type_3:
                switch (subType) {
                    case TitanProfileType.subtype_for_new_tcp_handshake_1: {
                        return 10456;
                    }
                    case TitanProfileType.subtype_for_old_tcp_handshake_2: {
                        return 10096;
                    }
                    case TitanProfileType.subtype_for_new_longlink_continue_time_3: {
                        return 70064;
                    }
                    case TitanProfileType.subtype_for_old_longlink_continue_time_4: {
                        return 10097;
                    }
                    case TitanProfileType.subtype_for_new_session_handshake_5: {
                        return 10458;
                    }
                    case TitanProfileType.subtype_for_old_session_handshake_6: {
                        return 10098;
                    }
                    case TitanProfileType.subtype_for_new_session_continue_time_7: {
                        return 10451;
                    }
                    case TitanProfileType.subtype_for_old_session_continue_time_8: {
                        return 10099;
                    }
                    case TitanProfileType.subtype_for_new_connect_rate_9: {
                        return 10113;
                    }
                    case TitanProfileType.subtype_for_old_connect_rate_10: {
                        return 10101;
                    }
                    case TitanProfileType.subtype_for_new_push_overview_11: {
                        return 10114;
                    }
                    case TitanProfileType.subtype_for_old_push_overview_12: {
                        return 10102;
                    }
                    case TitanProfileType.subtype_for_new_push_error_13: {
                        return 10115;
                    }
                    case TitanProfileType.subtype_for_old_push_error_14: {
                        return 10103;
                    }
                    case TitanProfileType.subtype_for_new_push_ack_count_15: {
                        return 10116;
                    }
                    case TitanProfileType.subtype_for_old_push_ack_count_16: {
                        return 10104;
                    }
                    case TitanProfileType.subtype_for_new_gateway_ip_quality_17: {
                        return 10450;
                    }
                    case TitanProfileType.subtype_for_old_gateway_ip_quality_18: {
                        return 10105;
                    }
                    case TitanProfileType.subtype_for_network_speed_test_19: {
                        return 10121;
                    }
                    case TitanProfileType.subtype_for_new_titan_start_20: {
                        return 10869;
                    }
                    case TitanProfileType.subtype_for_new_multicast_21: {
                        return 10162;
                    }

                    case TitanProfileType.subtype_for_new_longlink_retry_connect_info_monitor_22: {
                        return 10222;
                    }

                    case TitanProfileType.subtype_for_new_longlink_trp_multiLinkAbstract_23: {
                        return 10264;
                    }

                    case TitanProfileType.subtype_for_trplong_connect_start_24: {
                        return 10466;
                    }

                    case TitanProfileType.subtype_for_trp_session_connect_start_25: {
                        return 10464;
                    }

                    case TitanProfileType.subtype_for_trp_power_profile_single_26: {
                        return 90545;
                    }

                    case TitanProfileType.subtype_for_trp_power_profile_phase_27: {
                        return 90557;
                    }

                    default: {
                        break;
                    }
                }

                break;

            // The result for (4, 1) is whatever that constant holds, and it is not compared
            // against the literal group ids above.
            case LongLinkBackGroundStatusType.main_type_4:
                switch (subType){
                    case LongLinkBackGroundStatusType.subtype_longlink_back_fround_status: {
                        return LongLinkBackGroundStatusMonitor.CMT_PB_GROUP_ID;
                    }
                    default: {
                        break;
                    }
                }
                break;
        }

        // Every unmapped pair ends here, including any pair whose subtype is the -1 from
        // convertProfileType2SubType.
        return 0;
    }
}
