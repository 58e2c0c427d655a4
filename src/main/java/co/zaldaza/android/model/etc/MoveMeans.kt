/*
 * Moving methods, each carrying a Korean description in desc.
 */
package co.zaldaza.android.model.etc

enum class MoveMeans(val desc: String){
    Manual("소량이사"), Elevator("승강기 이용"), ElevatorAndLadder("승강기 이용 + 사다리차")
}
