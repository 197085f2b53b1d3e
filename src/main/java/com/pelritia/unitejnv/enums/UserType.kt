/*
 * Three user kinds, STUDENT, ALUMNI and TEACHER, in that order.
 */
package com.pelritia.unitejnv.enums

enum class UserType{
    STUDENT,
    ALUMNI,
    TEACHER
}
