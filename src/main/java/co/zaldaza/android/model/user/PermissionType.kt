package co.zaldaza.android.model.user

//여기서 역할은 직무권한을 뜻함.
// 직무별 권한
enum class PermissionType {
    //순서변경 불가능
    SuperAdmin, Admin,
    /**
     * Entries are grouped by team, with each team manager placed before its members.
     */
    ManagerChief, ManagerLeader, Accountancy, GeneralAffairs,
    FacilityTeamManager, FacilityEngineer,

    ElectricalTeamManager, ElectricalEngineer,

    GuardTeamManager, Guard, // 보안
    CleanerTeamManager, Cleaner, // 청소
    CommunityCenterManager, CommunityCenterMember,   //커뮤니티센터
    MoveInCenterManager, MoveInCenterMember    //입주민센터
}
