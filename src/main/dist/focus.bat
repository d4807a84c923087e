@echo off
rem Starts the program from the folder of this script, which holds images\ and help\ (both are read
rem from the working folder); lib\ holds focus.jar and the libraries it needs.
rem The configurator (com.ibm.focus.config.FoCuSConfigurator) rewrites the java line below.
setlocal
set ARGS=%*
if not "%~1"=="" if "%~2"=="" set ARGS="%~f1"
cd /d "%~dp0"
java -classpath "lib\*" com.ibm.focus.app.Focus %ARGS%
