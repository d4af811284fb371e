/*
 * Integer codes shared by the rest of the package: message types at the top level, and nested
 * groups for command results and connection states, navigation states, obstacle sensor indexes,
 * control states and motion errors. NaviConnection tags its own connection reports with
 * CONNECT_STATE and with FREE, CONNECTING and CONNECTED from Result. StatusDescriptions turns most
 * of these codes into readable text. Groups reuse numbers and even names, so a value only has
 * meaning together with the group it came from.
 */
package com.veldevel.map;

/**
 * The top-level type codes carry no access modifier, so only classes in this package can use them;
 * every nested group is public.
 */
public class Msg {
  /**
   * Type codes are not contiguous: 2, 6, 11, 12 and 17 to 20 are not defined here, and APPLY_MAP
   * jumps to 101.
   */
  static final int STATE = 1;//初始化状态

  static final int OPEN_NAVI = 3;//打开导航
  static final int CLOSE_NAVI = 4;//关闭导航
  static final int NAVI_DES = 5;//导航到固定点
  static final int INIT_INFO = 7;//获取初始化信息
  static final int INIT_POS = 8;
  static final int CANCEL_NAVI = 9;
  static final int ARRIVE_TARGET = 10;//到达目标

  static final int USED_MAP_CHANGED = 13;
  static final int TAGS_CHANGED = 14;//目标点列表改变
  static final int SUB_POSITION = 15;//注册位置
  /**
   * The type field of every state report NaviConnection builds, for example a report with type 16
   * and state 10001 while connecting.
   */
  static final int CONNECT_STATE = 16;
  static final int MOVE_ERROR = 21;
  /**
   * A different constant from Result.CONN_X86_TIMEOUT, which is 10003 and is a connection state
   * rather than a message type.
   */
  static final int CONN_X86_TIMEOUT = 22;
  static final int GLOBAL_PATH = 23;
  static final int LOCAL_PATH = 24;
  static final int SUB_PATH = 25;
  static final int UNSUB_PATH = 26;
  static final int CONN_X86_STATE = 27;
  static final int CMD_RESPONSE = 28;//单个命令应答
  // 检查地图
  static final int VERIFY_MAP = 29;
  // 建图
  static final int BUILD_MAP = 30;
  // 传输地图
  static final int TRANS_MAP = 31;

  // 应用地图
  static final int APPLY_MAP = 101;

  /**
   * Holds three ranges: small positive values for command outcomes, negative values for refusals
   * and map failures, and values from 9999 up for connection states. StatusDescriptions.resultName
   * names part of the first two ranges and connStateName most of the last.
   */
  public static class Result {
    // tcp communication
    public static final int RESULT_OK = 1;
    public static final int RESULT_RES_TIMEOUT = 2;

    public static final int NO_CONNECTED = -1; // 没有连接
    public static final int NO_NAVIGATION = -2; // 没有导航
    public static final int NO_CHECK_POSITION = -3; // 当前定位错误
    public static final int ALREADY_CHECK_POSITION = -4; // 已定位，禁止调用定位
    public static final int NO_PREPARED = -5; // 初始化中，过一会调用同样的API
    public static final int X86_NOCONNECTED = -6; // x86 没有连接
    public static final int IN_VERIFY_MAP = -100; // 检查地图
    public static final int IN_TRANS_MAP = -101; // 发送地图
    public static final int IN_BUILD_MAP = -102; // 建图中

    public static final int INVALID_MAP = -1001; // 地图无效，字段错误
    public static final int IN_USED_MAP = -1002; // 地图已使用
    public static final int INVALID_MAP_PATH = -1003; // 地图路径错误

    public static final int INSERT_MAP_FAIL = -1004; // 通讯基础，解析地图数据失败
    public static final int APPLY_MAP_FAIL = -1011; // 应用地图失败
    public static final int APPLY_MAP_TIMEOUT = -1012; // 应用地图超时

    /**
     * FREE, CONNECTING and CONNECTED are the only values NaviConnection stores in its connState;
     * that class never sets the x86 states or LOCK.
     */
    public static final int FREE = 10000;//空闲状态
    public static final int CONNECTING = 10001;//连接中
    public static final int CONNECTED = 10002;//已连接
    public static final int CONN_X86_TIMEOUT = 10003;//连接x86超时
    public static final int CONN_X86_CONNECTED = 10004;//已连接x86
    public static final int CONN_X86_DISCONNECTED = 10005;//断开x86
    public static final int LOCK = 9999;//上锁
  }

  /**
   * Navigation state codes with gaps at 10, 12 to 18, 24 to 47 and 56;
   * StatusDescriptions.naviStateName has a case for each of the 28 values.
   */
  static public class NaviState {
    public static final int NO_NAVI = 0;
    public static final int NO_DEFINE = 1;
    public static final int NO_INIT = 2;
    public static final int INIT = 3;
    public static final int NAVI = 4; // 导航中
    public static final int ARRIVE = 5; // 到达
    public static final int CANCEL = 6; // 取消导航
    public static final int ERROR = 7; // 异常
    public static final int TOO_CLOSE = 8;
    public static final int GLOBAL_PLAN_FAIL = 9;
    public static final int POSITIONING_ERROR = 11;
    public static final int PLAN_IN_OBSTACLE = 19; // 全局规划失败，目标点在障碍物中
    public static final int PLAN_ALL_BLOCK = 20; // 全局规划失败，全部堵死
    public static final int PLAN_BLOCK_BY_PEOPLE = 21; // 全局轨迹被行人堵住
    public static final int ROBOT_BLOCK_BY_PEOPLE = 22; // 被行人包围
    public static final int PAUSE_BY_BUTTON = 23; // 按下了红色按钮

    public static final int NO_MAP = 48; // 无地图数据
    public static final int FAIL_3D = 49;  // 3D启动失败
    public static final int WITHOUT_DATA_DRIVE = 50;  // 底盘驱动无数据
    public static final int WITHOUT_DATA_DRIVE_3D = 51; // 底盘、3D均无
    public static final int WITHOUT_DATA_DRIVE_MAP = 52; // 底盘、地图均无
    public static final int WITHOUT_DATA_3D_DRIVE_MAP = 53; // 底盘、3D、地图均无
    public static final int INFRARED_OBSTACLE = 54; // 红外避障
    public static final int PLANING = 55; // 正在规划路径

    //全局规划异常状态
    public static final int PLAN_TIMEOUT_OBSTACLES = 57 ; // 规划失败，目标点在障碍物中(规划超时15s)
    public static final int PLAN_TIMEOUT_SELF_IN_OBSTACLES = 58 ; // 规划失败，机器人自身在障碍物中(规划超时15s)
    public static final int PLAN_TIMEOUT_NO_PATH = 59 ; // 规划失败，没有规划路径(规划超时15s)
    public static final int PLAN_ERROR_SELF_IN_OBSTACLES = 60 ; // 规划失败，机器人自身在障碍物中
  }


  /**
   * Obstacle indexes run without gaps from 0 to 40, 41 values, with each group continuing where
   * the previous one ends.
   */
  static public class ObstacleSub {
    public static final int IOBSTACLE_FRONT_LEFT_1 = 0, IOBSTACLE_FRONT_LEFT_2 = 1, IOBSTACLE_FRONT_LEFT_3 = 2
        , IOBSTACLE_FRONT_LEFT_4 = 3, IOBSTACLE_FRONT_LEFT_5 = 4, IOBSTACLE_FRONT_LEFT_6 = 5
        , IOBSTACLE_FRONT_LEFT_7 = 6, IOBSTACLE_FRONT_LEFT_8 = 7;
    public static final int IAOBSTACLE_LEFT_FRONT = 8, IAOBSTACLE_LEFT_MIDDLE = 9
        , IAOBSTACLE_LEFT_BEHIND = 10, IAOBSTACLE_RIGHT_FRONT = 11, IAOBSTACLE_RIGHT_MIDDLE = 12
        , IAOBSTACLE_RIGHT_BEHIND = 13;
    public static final int IOBSTACLE_BEHIND_LEFT = 14, IOBSTACLE_BEHIND_RIGHT = 15;
    public static final int IOBSTACLE_UNBREAK_LEFT_1 = 16, IOBSTACLE_UNBREAK_LEFT_2 = 17
        , IOBSTACLE_UNBREAK_LEFT_3 = 18, IOBSTACLE_UNBREAK_LEFT_4 = 19
        , IOBSTACLE_UNBREAK_LEFT_5 = 20, IOBSTACLE_UNBREAK_LEFT_6 = 21
        , IOBSTACLE_UNBREAK_LEFT_7 = 22, IOBSTACLE_UNBREAK_LEFT_8 = 23;

    public static final int UOBSTACLE_BEHIND = 24; // 未定义

    public static final int UOBSTACLE_BOTTOM_LEFT_FRONT_1 = 25
        , UOBSTACLE_BOTTOM_LEFT_FRONT_2 = 26, UOBSTACLE_BOTTOM_LEFT_FRONT_3 = 27
        , UOBSTACLE_BOTTOM_LEFT_FRONT_4 = 28, UOBSTACLE_BOTTOM_LEFT_FRONT_5 = 29;
    public static final int UOBSTACLE_CHEST_LEFT = 30, UOBSTACLE_CHEST_RIGHT = 31;

    public static final int DOBSTACLE_HEAD = 32; // 未定义
    public static final int DOBSTACLE_BOTTOM_LEFT_FRONT_1 = 33
        , DOBSTACLE_BOTTOM_LEFT_FRONT_2 = 34, DOBSTACLE_BOTTOM_LEFT_FRONT_3 = 35
        , DOBSTACLE_BOTTOM_LEFT_FRONT_4 = 36, DOBSTACLE_BOTTOM_LEFT_FRONT_5 = 37
        , DOBSTACLE_BOTTOM_LEFT_FRONT_6 = 38, DOBSTACLE_BOTTOM_LEFT_FRONT_7 = 39
        , DOBSTACLE_BOTTOM_LEFT_FRONT_8 = 40;
  }

  /**
   * Control modes 0 to 3; unrelated to Result.FREE, which is 10000, even though both are named
   * FREE.
   */
  static public class CtrlState {
    public static final int FREE = 0;
    public static final int WORK_3D = 1;
    public static final int NAVIGATION = 2;
    public static final int BUILD = 3;

  }

  /**
   * Motion error codes fill 0x81 to 0x99 without gaps, 25 values, and moveErrorName has a case for
   * every one.
   */
  static public class MoveError {
    public static final int MOTOR_ID_ERROR = 0x81, MOTOR_CHECK_ERROR = 0x82, COMMUNICATION_PARAMETER_ERROR = 0x83
        , MOTOR_COMMUNICATION_TIMEOUT = 0x84, MOTOR_LEN_ERROR = 0x85, MOTOR_SPEED_ERROR = 0x86
        , MOTOR_SYSTEM_PARAMETER_ERROR = 0x87, TCM_PROTECT_ERROR = 0x88, MOTOR_CHECKING = 0x89;


    public static final int OBSTACLE_BACK = 0x8a; //碰撞
    public static final int NEW_CMD_BACK = 0x8B; //新命令返回
    public static final int ARM_STATE_ERROR = 0X8C; //机械手状态错误
    public static final int ARM_CONTROL_TIMEOUT = 0X8D; //机械手控制超时
    public static final int NO_MAGNETIC1 = 0x8E;
    public static final int RELIEVE_BRAKE_ERROR = 0X8F;//解除抱闸失败or电机异常
    public static final int IIIEGAL_USE_WHEEL = 0x90;//存在轮子向错误轴向运动的异常

    public static final int USB_COMMUNICATION_ERROR = 0x91; //USB 底盘自检
    public static final int NO_MAGNETIC2 = 0x92;
    public static final int ARM_POWER_CLOSE = 0x93;//手臂未上电，无法操作

    public static final int TOUCH_STOP_BACK = 0x94;
    public static final int MOTOR_PROTECT_BACK = 0x95;

    public static final int CHARGE_BACK = 0x96;
    public static final int MOTOR_COMMUNICATION_ERROR = 0x97;

    public static final int PERIPHERALS_UPDATE = 0x98;//外设正在升级
    public static final int CHARGING = 0x99;//充电中
  }
}
