/*
 * Turns the integer codes from Msg into short English text for logs or display. Each method
 * switches over one Msg group and returns a fixed label for the codes it knows. msgTypeName,
 * resultName, connStateName and ctrlStateName fall back to the decimal number as text.
 * naviStateName and moveErrorName start from an empty label and append the code in hexadecimal, so
 * an unknown code still shows its value. No method keeps any state.
 */
package com.veldevel.map;

public class StatusDescriptions {
  /**
   * Names only six type codes, the navigation and map commands; any other type, such as
   * ARRIVE_TARGET, comes back as its number, "10".
   */
  public static String msgTypeName(int type) {
    // Starting from the decimal text is what makes unknown codes readable without a default
    // branch.
    String name = String.valueOf(type);
    // Case labels must be compile-time constants, which these static final ints are; two Msg
    // constants with equal values in one switch would not compile.
    switch (type) {
      case Msg.OPEN_NAVI:
        name = "open navigation";
        break;
      case Msg.CLOSE_NAVI:
        name = "close navigation";
        break;
      case Msg.NAVI_DES:
        name = "navigate to";
        break;
      case Msg.INIT_POS:
        name = "initialize position";
        break;
      case Msg.CANCEL_NAVI:
        name = "cancel navigation";
        break;
      case Msg.APPLY_MAP:
        name = "apply map";
        break;
    }
    return name;
  }

  /**
   * Covers the OK and timeout results and most refusals; ALREADY_CHECK_POSITION, the map failure
   * codes from -1001 down and the connection states fall through, so resultName(-1012) returns
   * "-1012".
   */
  public static String resultName(int result) {
    String name = String.valueOf(result);
    switch (result) {
      case Msg.Result.RESULT_OK:
        name = "ok";
        break;
      case Msg.Result.RESULT_RES_TIMEOUT:
        name = "timeout";
        break;
      case Msg.Result.NO_CONNECTED:
        name = "no connection";
        break;
      case Msg.Result.NO_NAVIGATION:
        name = "no navigation open";
        break;
      case Msg.Result.NO_CHECK_POSITION:
        name = "no adjust position";
        break;
      case Msg.Result.NO_PREPARED:
        name = "initializing";
        break;
      case Msg.Result.X86_NOCONNECTED:
        name = "x86 no connection";
        break;
      case Msg.Result.IN_BUILD_MAP:
        name = "building maps";
        break;
      case Msg.Result.IN_TRANS_MAP:
        name = "sending map";
        break;
      case Msg.Result.IN_VERIFY_MAP:
        name = "checking map";
        break;
    }
    return name;
  }

  /**
   * Takes connection states from Msg.Result, not CtrlState values: connStateName(0) returns "0"
   * while ctrlStateName(0) returns "free". LOCK, 9999, is not named and returns "9999".
   */
  public static String connStateName(int state) {
    String name = String.valueOf(state);
    switch (state) {
      case Msg.Result.FREE:
        name = "free";
        break;
      case Msg.Result.CONNECTED:
        name = "connected";
        break;
      case Msg.Result.CONNECTING:
        name = "connecting";
        break;
      case Msg.Result.CONN_X86_CONNECTED:
        name = "connected x86";
        break;
      case Msg.Result.CONN_X86_TIMEOUT:
        name = "connect x86 timeout";
        break;
      case Msg.Result.CONN_X86_DISCONNECTED:
        name = "disconnect x86";
        break;
    }
    return name;
  }

  /**
   * Covers all four CtrlState codes; anything else returns its decimal text.
   */
  public static String ctrlStateName(int state) {
    String name = String.valueOf(state);
    switch (state) {
      case Msg.CtrlState.FREE:
        name = "free";
        break;
      case Msg.CtrlState.NAVIGATION:
        name = "navigation";
        break;
      case Msg.CtrlState.WORK_3D:
        name = "3d";
        break;
      case Msg.CtrlState.BUILD:
        name = "build";
        break;
    }
    return name;
  }

  /**
   * The label is followed by two spaces and the code in hex, so naviStateName(19) gives the
   * obstruction message followed by "  value(16):0x13".
   */
  public static String naviStateName(int state) {
    // Empty rather than the number, because the hex suffix already shows the value;
    // naviStateName(12) returns just "  value(16):0xc".
    String name = "";
    switch (state) {
      case Msg.NaviState.NO_NAVI:
        name = "no navigation";
        break;
      case Msg.NaviState.NO_DEFINE:
        name = "no define";
        break;
      case Msg.NaviState.NO_INIT:
        name = "no initialize";
        break;
      case Msg.NaviState.INIT:
        name = "initialize";
        break;
      case Msg.NaviState.NAVI:
        name = "navigation";
        break;
      case Msg.NaviState.ARRIVE:
        name = "arrive";
        break;
      case Msg.NaviState.CANCEL:
        name = "cancel navigation";
        break;
      case Msg.NaviState.ERROR:
        name = "error";
        break;
      case Msg.NaviState.TOO_CLOSE:
        name = "the target is too close to the obstacle";
        break;
      case Msg.NaviState.GLOBAL_PLAN_FAIL:
        name = "global planning failure";
        break;
      case Msg.NaviState.PLAN_IN_OBSTACLE:
        name = "global planning failure,the target is in the obstruction";
        break;
      case Msg.NaviState.PLAN_ALL_BLOCK:
        name = "global planning failure,all against death";
        break;
      case Msg.NaviState.PLAN_BLOCK_BY_PEOPLE:
        name = "the global trajectory is blocked";
        break;
      case Msg.NaviState.ROBOT_BLOCK_BY_PEOPLE:
        name = "robots are surrounded";
        break;
      case Msg.NaviState.PAUSE_BY_BUTTON:
        name = "push the red button";
        break;
      case Msg.NaviState.POSITIONING_ERROR:
        name = "location  error";
        break;
      case Msg.NaviState.NO_MAP:
        name = "no map data";
        break;
      case Msg.NaviState.FAIL_3D:
        name = "3D startup fails";
        break;
      case Msg.NaviState.WITHOUT_DATA_DRIVE:
        name = "chassis drive has no data";
        break;
      case Msg.NaviState.WITHOUT_DATA_DRIVE_3D:
        name = "no chassis and no 3D data";
        break;
      case Msg.NaviState.WITHOUT_DATA_DRIVE_MAP:
        name = "no chassis and MAP data";
        break;
      case Msg.NaviState.WITHOUT_DATA_3D_DRIVE_MAP:
        name = "no 3D, chassis, map data";
        break;
      case Msg.NaviState.INFRARED_OBSTACLE:
        name = "bottom infrared obstacle avoidance";
        break;
      case Msg.NaviState.PLANING:
        name = "planing";
        break;
      case Msg.NaviState.PLAN_TIMEOUT_OBSTACLES:
        name = "global planning failure,the target is in the obstruction(timeout is 15s)";
        break;
      // The two literals are joined at compile time into one label.
      case Msg.NaviState.PLAN_TIMEOUT_SELF_IN_OBSTACLES:
        name = "the global planning failure timeout is caused by the robot itself in the " +
                "obstacle(timeout is 15s)";
        break;
      case Msg.NaviState.PLAN_TIMEOUT_NO_PATH:
        name = "global planning failure timeout due to no global planning path(timeout is 15s)";
        break;
      case Msg.NaviState.PLAN_ERROR_SELF_IN_OBSTACLES:
        name = "the global planning fails because the robot itself is in the obstacle";
        break;
    }

    // Integer.toHexString prints lowercase digits without padding, and a negative code prints as
    // its 32-bit two's complement, so -1 gives ffffffff.
    return name + "  value(16):0x" + Integer.toHexString(state);
  }

  /**
   * Example: moveErrorName(0x8a) returns "obstacle avoidance  value(16):0x8a".
   */
  public static String moveErrorName(int state) {
    String name = "";
    switch (state) {
      case Msg.MoveError.MOTOR_ID_ERROR:
        name = "id error";
        break;
      case Msg.MoveError.MOTOR_CHECK_ERROR:
        name = "motor inspection error";
        break;
      case Msg.MoveError.COMMUNICATION_PARAMETER_ERROR:
        name = "communication parameter error";
        break;
      case Msg.MoveError.MOTOR_COMMUNICATION_TIMEOUT:
        name = "motor communication timeout";
        break;
      case Msg.MoveError.MOTOR_LEN_ERROR:
        name = "motor reading length error";
        break;
      case Msg.MoveError.MOTOR_SPEED_ERROR:
        name = "motor speed error parameter";
        break;
      case Msg.MoveError.MOTOR_SYSTEM_PARAMETER_ERROR:
        name = "system parameter error";
        break;
      case Msg.MoveError.TCM_PROTECT_ERROR:
        name = "touch, charging, motor protection abnormal stop";
        break;
      case Msg.MoveError.MOTOR_CHECKING:
        name = "motor self check";
        break;
      case Msg.MoveError.OBSTACLE_BACK:
        name = "obstacle avoidance";
        break;
      case Msg.MoveError.NEW_CMD_BACK:
        name = "new command returns";
        break;
      case Msg.MoveError.ARM_STATE_ERROR:
        name = "hand error";
        break;
      case Msg.MoveError.ARM_CONTROL_TIMEOUT:
        name = "hand control timeout error";
        break;
      case Msg.MoveError.NO_MAGNETIC1:
        name = "track mode does not detect magnetic stripe1";
        break;
      case Msg.MoveError.RELIEVE_BRAKE_ERROR:
        name = "brake release error";
        break;
      case Msg.MoveError.IIIEGAL_USE_WHEEL:
        name = "the illegal use of(wheel)";
        break;
      case Msg.MoveError.USB_COMMUNICATION_ERROR:
        name = "USB communication error";
        break;
      case Msg.MoveError.NO_MAGNETIC2:
        name = "track mode does not detect magnetic stripe2";
        break;
      case Msg.MoveError.ARM_POWER_CLOSE:
        name = "hand power off";
        break;
      case Msg.MoveError.TOUCH_STOP_BACK:
        name = "touch stop";
        break;
      case Msg.MoveError.MOTOR_PROTECT_BACK:
        name = "motor protection";
        break;
      case Msg.MoveError.CHARGE_BACK:
        name = "charge back";
        break;
      case Msg.MoveError.MOTOR_COMMUNICATION_ERROR:
        name = "motor communication error";
        break;
      case Msg.MoveError.PERIPHERALS_UPDATE:
        name = "external equipment is being upgraded";
        break;
      case Msg.MoveError.CHARGING:
        name = "charging";
        break;
    }
    // Same suffix as naviStateName; an unknown code such as 0x80 gives "  value(16):0x80".
    return name + "  value(16):0x" + Integer.toHexString(state);
  }

}
