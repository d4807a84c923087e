package com.ibm.contest.shared.gnudemangler;

//used internally to signal that bad values existed in the mangled string
class DemanglingException extends Exception {

}
